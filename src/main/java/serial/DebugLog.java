/*
 * Static helpers over android.util.Log for the serial screens. log writes at debug level, logInfo
 * at info level, and logError at error level with the throwable's stack trace.
 */
package serial;

import android.util.Log;

/**
 * Logging of the serial screens over android.util.Log.
 */
public class DebugLog {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logError(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }
}
