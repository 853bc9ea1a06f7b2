package app.util;

import android.util.Log;

/**
 * Debug logging.
 */
public final class Logger2 {

    private Logger2() {
    }

    public static void log(String message) {
        Log.d("Passport", message);
    }
}
