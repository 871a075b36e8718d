// Stands in for the terminal's scanner service (a device SDK served nowhere): thrown for
// a reader used before it is claimed (f.e()).
package b.b.c;

public class l extends Exception {
    l(String message) {
        super(message);
    }
}
