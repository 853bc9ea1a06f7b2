// Stand-in for the Adobe Experience Platform Mobile SDK (not served by any registry): only what the app calls.
package com.adobe.marketing.mobile;

public class Log {
    /** The logging mode: lines above it are dropped. */
    public static volatile LoggingMode b = LoggingMode.ERROR;

    /** Error. */
    public static void a(String tag, String format, Object... args) {
        write(LoggingMode.ERROR, tag, format, args);
    }

    /** Warning. */
    public static void b(String tag, String format, Object... args) {
        write(LoggingMode.WARNING, tag, format, args);
    }

    /** Debug. */
    public static void c(String tag, String format, Object... args) {
        write(LoggingMode.DEBUG, tag, format, args);
    }

    /** Warning. */
    public static void d(String tag, String format, Object... args) {
        write(LoggingMode.WARNING, tag, format, args);
    }

    private static void write(LoggingMode level, String tag, String format, Object[] args) {
        if (level.ordinal() > b.ordinal()) return;
        String message = args == null || args.length == 0 ? format : String.format(format, args);
        int priority = level == LoggingMode.ERROR ? android.util.Log.ERROR
                : level == LoggingMode.WARNING ? android.util.Log.WARN : android.util.Log.DEBUG;
        android.util.Log.println(priority, "AdobeExperienceSDK", tag + " - " + message);
    }
}
