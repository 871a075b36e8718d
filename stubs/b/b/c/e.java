// Stands in for the terminal's scanner service (a device SDK served nowhere): the event of a read
// barcode.
package b.b.c;

public class e {
    private final String data;

    e(String data) {
        this.data = data;
    }

    /** The barcode's text. */
    public String a() {
        return data;
    }
}
