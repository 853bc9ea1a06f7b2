// Stand-in for the Adobe Experience Platform Mobile SDK (not served by any registry): only what the app calls.
package com.adobe.marketing.mobile;

public final class EventSource {
    public static final EventSource f = new EventSource("requestContent");
    public static final EventSource g = new EventSource("requestIdentity");

    public final String name;

    private EventSource(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
