/*
 * Passes each debug, error and info message with its tag straight to the matching android.util.Log
 * level, adding nothing.
 */
package util;

import android.util.Log;

/**
 * Logging of the measuring library over android.util.Log.
 */
public class DebugLog {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
