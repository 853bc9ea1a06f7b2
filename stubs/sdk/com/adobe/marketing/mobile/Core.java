// Stand-in for the Adobe Experience Platform Mobile SDK (not served by any registry): only what the app calls.
package com.adobe.marketing.mobile;

public class Core {
    /** The event hub every module and call dispatches to. */
    public final EventHub b = new EventHub();
    /** Set by MobileCore.f (start). */
    public volatile boolean started;

    /** The app id of the last configure event, or null. */
    public String getAppId() {
        Object id = b.configuration.get("config.appId");
        return id instanceof String ? (String) id : null;
    }
}
