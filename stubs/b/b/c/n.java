// Stands in for the terminal's scanner service (a device SDK served nowhere): a trigger state
// change.
package b.b.c;

public class n {
    private final boolean pressed;

    n(boolean pressed) {
        this.pressed = pressed;
    }

    /** True while the trigger is pressed. */
    public boolean a() {
        return pressed;
    }
}
