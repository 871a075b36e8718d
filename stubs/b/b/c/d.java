// Stands in for the terminal's scanner service (a device SDK served nowhere): the event of a decode
// that read nothing.
package b.b.c;

public class d {
    d() {
    }
}
