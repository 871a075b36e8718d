package app.res;

public final class AppResources {

    /**
     * Assigned once when the class initializes, so the value cannot change afterward.
     */
    public final static int okButtonResId;

    public final static int cancelButtonResId;

    public final static int notifyAppTitle;

    static {
        // Holds the id of the alert_dialog_ok string resource.
        okButtonResId = R.string.alert_dialog_ok;
        // The Cancel button text of the two-button dialogs.
        cancelButtonResId = R.string.alert_dialog_cancel;
        // The title of the update progress notification.
        notifyAppTitle = R.string.update_notify_title;
    }
}
