// Stands in for the terminal's scanner service (a device SDK served nowhere): thrown for
// a reader that is closed, so the scanner is unavailable.
package b.b.c;

public class m extends Exception {
    m(String message) {
        super(message);
    }
}
