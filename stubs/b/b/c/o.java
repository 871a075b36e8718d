// Stands in for the terminal's scanner service (a device SDK served nowhere): thrown for
// a property key the reader does not know.
package b.b.c;

public class o extends Exception {
    o(String message) {
        super(message);
    }
}
