// Stand-in for the Adobe Experience Platform Mobile SDK (not served by any registry): only what the app calls.
package com.adobe.marketing.mobile;

public final class StringUtils {
    /** True for null or empty. */
    public static boolean a(String s) {
        return s == null || s.isEmpty();
    }
}
