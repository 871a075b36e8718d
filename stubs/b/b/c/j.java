// Stands in for the terminal's scanner service (a device SDK served nowhere): thrown for
// an unknown scanner name.
package b.b.c;

public class j extends Exception {
    j(String message) {
        super(message);
    }
}
