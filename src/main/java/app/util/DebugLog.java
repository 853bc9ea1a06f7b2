/*
 * Sends each message to Logcat at debug level, always under one fixed tag.
 */
package app.util;

import android.util.Log;

/**
 * Debug logging.
 */
public final class DebugLog {

    private DebugLog() {
    }

    public static void log(String message) {
        Log.d("Passport", message);
    }
}
