// Stand-in for the Adobe Experience Platform Mobile SDK (not served by any registry): only what the app calls.
package com.adobe.marketing.mobile;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventHub {
    /** Every event dispatched, in order. */
    public final List<Event> events = new CopyOnWriteArrayList<>();
    /** The registered modules (extensions), in registration order. */
    public final List<Module> modules = new CopyOnWriteArrayList<>();
    /** The data of the configuration request events, merged. */
    public final Map<String, Object> configuration = Collections.synchronizedMap(new HashMap<>());

    /** Dispatches an event: records it, applies configuration, and hands it to every module. */
    public void f(Event event) {
        events.add(event);
        if (event.type == EventType.g && event.source == EventSource.f && event.g != null) {
            configuration.putAll(event.g.values);
        }
        for (Module module : modules) module.process(event);
    }

    /** A module replaces any registered module of the same name. */
    void register(Module module) {
        modules.removeIf(m -> m.name.equals(module.name));
        modules.add(module);
    }

    /** The names of the registered extensions. */
    public List<String> getExtensionNames() {
        List<String> names = new java.util.ArrayList<>();
        for (Module m : modules) names.add(m.name);
        return names;
    }

    /** The registered module of that class, or null. */
    public <T extends Module> T getModule(Class<T> type) {
        for (Module m : modules) if (type.isInstance(m)) return type.cast(m);
        return null;
    }
}
