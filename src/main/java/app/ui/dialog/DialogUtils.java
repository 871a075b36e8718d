/*
 * Shows and dismisses alert, two-button, custom-view and progress dialogs and short toasts for an
 * Activity, always building and changing them on its UI thread through runOnUiThread. Each public
 * method first checks that the activity is non-null and not finishing, and does nothing otherwise.
 * Two static fields carry state between calls. alertDialog holds the dialog created by
 * showStoredAlertDialog until dismissAlertAndToast closes it. progressDialog holds the one from
 * showProgressDialog until dismissProgressAndToast closes it. Every dialog is built
 * non-cancelable, so the back key does not close it.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import app.res.AppResources;

/**
 * utility class for dialog
 */

public class DialogUtils {

    /**
     * Holds the dialog from the latest showStoredAlertDialog call. It stays set after the user
     * closes that dialog with its button, because only dismissAlertAndToast clears it.
     */
    private static AlertDialog alertDialog;

    /**
     * Holds the spinner from the latest showProgressDialog call. It is replaced on each such call
     * and set to null only by dismissProgressAndToast.
     */
    private static ProgressDialog progressDialog;

    /**
     * Closes the stored alert dialog if it is still showing and clears the field, so a repeat call
     * finds nothing to close. It then shows a short toast unless toastResId is -1.
     */
    public static void dismissAlertAndToast(final Activity activity, final int toastResId) {
        // With a null or finishing activity nothing is queued, so the stored dialog stays in the
        // field and no toast appears.
        if (activity != null && !activity.isFinishing()) {
            // runOnUiThread runs the block at once when already on the UI thread and posts it
            // otherwise, so callers may be on a background thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                    // -1 means no toast; any other value is passed to Toast.makeText as a string
                    // resource id.
                    if (toastResId != -1) {
                        Toast.makeText(activity, toastResId, Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
    }

    /**
     * Mirrors dismissAlertAndToast for the progress dialog. Dropping the reference means the
     * dismissed spinner cannot be reached again, and the next showProgressDialog builds a new one.
     */
    public static void dismissProgressAndToast(final Activity activity, final int toastResId) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    if (toastResId != -1) {
                        Toast.makeText(activity, toastResId, Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
    }

    /**
     * The only builder that keeps its dialog in alertDialog, so only this dialog can later be
     * closed by dismissAlertAndToast. A second call overwrites the field without closing the
     * earlier dialog, so only the newest one stays reachable.
     */
    public static void showStoredAlertDialog(final Activity activity, final int resTitle,
                                             final int resMessage,
                                             final DialogInterface.OnClickListener listener) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setTitle(resTitle);
                    builder.setMessage(resMessage);
                    // AlertDialog closes the dialog after the button's listener runs; with a null
                    // listener the button just closes it.
                    builder.setPositiveButton(AppResources.okButtonResId, listener);
                    alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * Builds the same one-button dialog as showStoredAlertDialog but keeps no reference, so code
     * cannot close it later and only its OK button does.
     */
    public static void showAlertDialog(final Activity activity, final int resTitle, final int resMsg, final DialogInterface.OnClickListener listener) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setTitle(resTitle);
                    builder.setMessage(resMsg);
                    builder.setPositiveButton(AppResources.okButtonResId, listener);
                    builder.create().show();
                }
            });
        }
    }

    /**
     * Adds a negative button with the shared cancel label. Each button closes the dialog after its
     * own listener runs.
     */
    public static void showTwoButtonDialog(final Activity activity, final int resTitle,
                                           final int resMessage,
                                           final DialogInterface.OnClickListener okListener,
                                           final DialogInterface.OnClickListener cancelListener) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder= new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setTitle(resTitle);
                    builder.setMessage(resMessage);
                    builder.setPositiveButton(AppResources.okButtonResId, okListener);
                    builder.setNegativeButton(AppResources.cancelButtonResId, cancelListener);
                    builder.create().show();

                }
            });
        }
    }

    /**
     * Uses the platform's stock alert title in place of a caller title, so only the message and
     * the OK action vary.
     */
    public static void showOkDialog(final Activity activity, final int resMsg, final DialogInterface.OnClickListener listener) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder= new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setTitle(android.R.string.dialog_alert_title);
                    builder.setMessage(resMsg);
                    builder.setPositiveButton(AppResources.okButtonResId, listener);
                    builder.create().show();

                }
            });
        }
    }

    /**
     * Two-button form of showOkDialog, with the same stock platform title and the shared OK and
     * Cancel labels.
     */
    public static void showOkCancelDialog(final Activity activity,
                                          final int resMessage,
                                          final DialogInterface.OnClickListener okListener,
                                          final DialogInterface.OnClickListener cancelListener) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder= new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setTitle(android.R.string.dialog_alert_title);
                    builder.setMessage(resMessage);
                    builder.setPositiveButton(AppResources.okButtonResId, okListener);
                    builder.setNegativeButton(AppResources.cancelButtonResId, cancelListener);
                    builder.create().show();
                }
            });
        }
    }

    /**
     * Shows a view built by the caller in place of a message. The view must not already have a
     * parent, because Android will not attach a view to a second parent when the dialog shows.
     */
    public static void showViewDialog(final Activity activity,
                                      final int resTitle,
                                      final View view,
                                      final DialogInterface.OnClickListener listener) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder= new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setTitle(resTitle);
                    builder.setView(view);
                    builder.setPositiveButton(AppResources.okButtonResId, listener);
                    builder.create().show();
                }
            });

        }
    }

    /**
     * Two-button version of showViewDialog. The dialog is not stored, so input in the view can be
     * read inside the listeners, which run before the dialog closes.
     */
    public static void showViewTwoButtonDialog(final Activity activity,
                                               final int resTitle,
                                               final View view,
                                               final DialogInterface.OnClickListener okListener,
                                               final DialogInterface.OnClickListener cancelListener) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder= new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setTitle(resTitle);
                    builder.setView(view);
                    builder.setPositiveButton(AppResources.okButtonResId, okListener);
                    builder.setNegativeButton(AppResources.cancelButtonResId, cancelListener);
                    builder.create().show();
                }
            });
        }
    }

    /**
     * Takes the message as a String instead of a resource id, so text built at runtime can be
     * shown under a resource title.
     */
    public static void showMessageDialog(final Activity activity, final int resTitle, final String message, final DialogInterface.OnClickListener listener) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder= new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setTitle(resTitle);
                    builder.setMessage(message);
                    builder.setPositiveButton(AppResources.okButtonResId, listener);
                    builder.create().show();
                }
            });

        }
    }

    /**
     * Sets no title, so the dialog holds only the view and the OK and Cancel buttons.
     */
    public static void showViewOkCancelDialog(final Activity activity,
                                              final View view,
                                              final DialogInterface.OnClickListener okListener,
                                              final DialogInterface.OnClickListener cancelListener) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder= new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setView(view);
                    builder.setPositiveButton(AppResources.okButtonResId, okListener);
                    builder.setNegativeButton(AppResources.cancelButtonResId, cancelListener);
                    builder.create().show();
                }
            });
        }
    }

    /**
     * The positive button's label comes from the message string and its clicks go to
     * messageListener. No title is set, and the negative button uses the shared cancel label.
     */
    public static void showViewMessageDialog(final Activity activity,
                                              final View view,
                                              final String message,
                                              final DialogInterface.OnClickListener messageListener,
                                              final DialogInterface.OnClickListener cancelListener) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder= new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setView(view);
                    builder.setPositiveButton(message, messageListener);
                    builder.setNegativeButton(AppResources.cancelButtonResId, cancelListener);
                    builder.create().show();
                }
            });
        }
    }

    /**
     * Shows an indeterminate spinner whose title, not its message, is set from resMsg. The spinner
     * is kept in progressDialog so that dismissProgressAndToast can close it.
     */
    public static void showProgressDialog(final Activity activity, final int resMsg) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A repeat call replaces the field, so the earlier dialog is closed first.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setTitle(resMsg);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(false);
                    // Both cancel paths are turned off, so neither the back key nor a touch
                    // outside closes the spinner; dismissProgressAndToast or a later
                    // showProgressDialog call removes it.
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                }
            });

        }
    }

}
