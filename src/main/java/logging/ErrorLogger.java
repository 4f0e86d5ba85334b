package logging;

import android.util.Log;

/**
 * Logs an error: the given text followed by the throwable's message.
 */
public final class ErrorLogger {

    public static void log(Throwable e, StringBuilder message, String tag) {
        Log.e(tag, message.append(e.getMessage()).toString());
    }
}
