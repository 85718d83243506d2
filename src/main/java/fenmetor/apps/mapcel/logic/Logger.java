/*
 * Sends info lines to logcat under the fixed MAPCEL tag, and error lines under whatever tag the
 * caller passes.
 */
package fenmetor.apps.mapcel.logic;

import android.util.Log;

/**
 * Writes to the app's log (logcat).
 */
public class Logger {

    private static final String TAG = "MAPCEL";

    public static void AppendLog(String text) {
        Log.i(TAG, text);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
