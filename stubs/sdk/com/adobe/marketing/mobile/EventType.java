// Stand-in for the Adobe Experience Platform Mobile SDK (not served by any registry): only what the app calls.
package com.adobe.marketing.mobile;

public final class EventType {
    public static final EventType e = new EventType("analytics");
    public static final EventType g = new EventType("configuration");
    public static final EventType i = new EventType("identity");
    public static final EventType m = new EventType("generic.track");
    public static final EventType n = new EventType("generic.lifecycle");

    public final String name;

    private EventType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
