// Stand-in for the Adobe Experience Platform Mobile SDK (not served by any registry): only what the app calls.
package com.adobe.marketing.mobile;

public class Analytics {
    /** The registered analytics module, or null. */
    public static volatile AnalyticsCore a;

    /** registerExtension: registers the analytics module with the core's hub. */
    public static void c() throws InvalidInitException {
        Core core = MobileCore.b();
        if (core == null) throw new InvalidInitException();
        a = new AnalyticsCore(core.b);
    }
}
