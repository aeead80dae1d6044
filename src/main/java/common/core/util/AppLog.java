/*
 * Static helpers that send debug and error lines to android.util.Log under one fixed tag; only
 * logException takes the caller's tag instead.
 */
package common.core.util;

import android.util.Log;

/**
 * The app's log, written to android.util.Log under the tag "aioAnalog".
 */
public class AppLog {
    private static final String TAG = "aioAnalog";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void logException(String tag, Exception e) {
        // String.valueOf turns an exception that has no message into the text "null" rather than
        // passing null on.
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }

    public static void recordException(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }

    /**
     * A result or error code of the SDK as text, for example "1280 (0x500)".
     */
    public static String codeToString(int code) {
        return code + " (0x" + Integer.toHexString(code) + ")";
    }
}
