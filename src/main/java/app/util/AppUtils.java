/*
 * Static helpers: looking up the app version name, reformatting a date string between two
 * patterns, producing an MD5 hex digest, and generating a pseudo-random sequence whose state lives
 * in the static seed field.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {
    /**
     * The shared state for nextRandom; each call replaces it, so every value depends on all
     * earlier calls.
     */
    public static int seed;

    public static String getAppVersionName(Context context) {
        String appVersion = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Stays an empty string when the package lookup throws NameNotFoundException.
        return appVersion;
    }

    public static String formatDate(String dateString, String formatFrom, String formatTo, Locale locale) {
        try {
            // Returns null for null or empty input and when dateString does not parse with
            // formatFrom; both formats use the given locale.
            if (dateString != null && !dateString.isEmpty()) {
                Date date = new SimpleDateFormat(formatFrom, locale).parse(dateString);
                return new SimpleDateFormat(formatTo, locale).format(date);
            } else {
                return null;
            }
        } catch (ParseException e) {
            return null;
        }
    }

    public static String md5(String s) {
        StringBuffer result = new StringBuffer();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes encodes with the platform default charset, so the digest of non-ASCII text
            // can vary by device setting.
            digest.update(s.getBytes());

            byte[] bytes = digest.digest();
            for (byte b : bytes) {
                // Writes each byte's high nibble and then its low nibble as one hex digit each, so
                // a byte gives two lowercase characters and the 16-byte digest gives 32; for
                // example, byte 0x0a becomes "0a".
                result.append(Integer.toHexString((b & 0xf0) >> 4));
                result.append(Integer.toHexString(b & 0x0f));
            }
        } catch(NoSuchAlgorithmException e){
        }

        // Empty when the MD5 algorithm is unavailable.
        return result.toString();
    }

    // Linear congruential generator
    public static int nextRandom() {
        // int multiplication wraps on overflow, and the mask then clears the sign bit, so the
        // result is in 0..2147483647; for example, from seed 0 the next value is 12345.
        seed = seed * 1103515245 + 12345;
        seed = seed & 0x7fffffff;
        return seed;
    }
}
