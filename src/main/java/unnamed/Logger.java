/*
 * Writes errors to Android's log under the tag Capture. argumentError logs nothing and throws
 * IllegalArgumentException instead.
 */
package unnamed;

import android.util.Log;

public final class Logger {
    private static final String TAG = "Capture";

    private Logger() {}

    public static void stateError(String message) {
        Log.e(TAG, message);
    }

    public static void error(String format, Object[] args) {
        Log.e(TAG, String.format(format, args));
    }

    public static void argumentError(String message) {
        throw new IllegalArgumentException(message);
    }
}
