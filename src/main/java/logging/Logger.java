package logging;

import android.util.Log;

/**
 * Writes the library's log lines.
 */
public final class Logger {
    private Logger() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
