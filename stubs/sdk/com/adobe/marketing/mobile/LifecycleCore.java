// Stand-in for the Adobe Experience Platform Mobile SDK (not served by any registry): only what the app calls.
package com.adobe.marketing.mobile;

public class LifecycleCore extends Module {
    /** Lifecycle start and pause events seen. */
    public volatile int startCount, pauseCount;
    /** True between a start and the next pause. */
    public volatile boolean running;

    public LifecycleCore(EventHub hub, LifecycleModuleDetails details) {
        super(hub, details.getName());
        hub.register(this);
    }

    @Override
    void process(Event event) {
        if (event.type != EventType.n || event.source != EventSource.f || event.g == null) return;
        String action = event.g.getString("action");
        if ("start".equals(action)) {
            startCount++;
            running = true;
        } else if ("pause".equals(action)) {
            pauseCount++;
            running = false;
        }
    }
}
