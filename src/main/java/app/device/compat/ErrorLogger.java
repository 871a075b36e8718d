/*
 * Writes an error message to the Android error log under the tag the caller supplies.
 */
package app.device.compat;

import android.util.Log;

/**
 * Error logger
 */

public class ErrorLogger {

    public static void logError(String logTag, String errorMsg) {
        String msg = errorMsg == null ? "Meet exception: " + errorMsg : errorMsg;
        Log.e(logTag, msg);
    }

}
