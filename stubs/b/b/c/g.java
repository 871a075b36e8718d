// Stands in for the terminal's scanner service (a device SDK served nowhere): a reader's description.
package b.b.c;

public class g {
    private final String name;
    private final String scannerId;

    g(String name, String scannerId) {
        this.name = name;
        this.scannerId = scannerId;
    }

    /** The reader's name, as b_2.d(name) takes it. */
    public String a() {
        return name;
    }

    /** The scan engine's id. */
    public String b() {
        return scannerId;
    }
}
