// Stand-in for the Adobe Experience Platform Mobile SDK (not served by any registry): only what the app calls.
package com.adobe.marketing.mobile;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnalyticsCore extends Module {
    public static class TrackedState {
        public final String pageName;
        public final Map<String, String> contextData;

        TrackedState(String pageName, Map<String, String> contextData) {
            this.pageName = pageName;
            this.contextData = contextData;
        }
    }

    /** The visitor identifier last sent, or null. */
    public volatile String visitorIdentifier;
    /** The states tracked, in order. */
    public final List<TrackedState> trackedStates = new CopyOnWriteArrayList<>();

    AnalyticsCore(EventHub hub) {
        super(hub, "Analytics");
        hub.register(this);
    }

    @Override
    void process(Event event) {
        EventData data = event.g;
        if (data == null) return;
        if (event.type == EventType.e && event.source == EventSource.g && data.values.containsKey("vid")) {
            visitorIdentifier = data.getString("vid");
        } else if (event.type == EventType.m && event.source == EventSource.f && data.getString("state") != null) {
            trackedStates.add(new TrackedState(data.getString("state"), data.getStringMap("contextdata")));
        }
    }
}
