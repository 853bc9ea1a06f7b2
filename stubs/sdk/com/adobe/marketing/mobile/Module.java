// Stand-in for the Adobe Experience Platform Mobile SDK (not served by any registry): only what the app calls.
package com.adobe.marketing.mobile;

/** A module (extension) registered with an event hub; it sees every event dispatched there. */
public abstract class Module {
    public interface Details {
        String getName();
    }

    /** The hub the module is registered with. */
    public final EventHub a;
    public final String name;

    Module(EventHub hub, String name) {
        if (hub == null) throw new IllegalArgumentException("event hub is null");
        this.a = hub;
        this.name = name;
    }

    void process(Event event) {
    }
}
