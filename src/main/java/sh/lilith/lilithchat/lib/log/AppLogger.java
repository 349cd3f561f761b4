/*
 * Writes debug and error lines to the Android log under one tag; debug runs String.format first,
 * so a format that does not match its arguments throws.
 */
package sh.lilith.lilithchat.lib.log;

import android.util.Log;

/** The SDK's log, under one tag. */
public class AppLogger {
    private static final String TAG = "LilithChat";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
