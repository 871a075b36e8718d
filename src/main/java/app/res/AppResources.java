package app.res;

public final class AppResources {

    /**
     * Assigned once when the class initializes, so the value cannot change afterward.
     */
    public final static int resId;

    static {
        // Holds the id of the alert_dialog_ok string resource.
        resId = R.string.alert_dialog_ok;
    }
}
