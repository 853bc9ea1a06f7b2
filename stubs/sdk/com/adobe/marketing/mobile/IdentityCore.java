// Stand-in for the Adobe Experience Platform Mobile SDK (not served by any registry): only what the app calls.
package com.adobe.marketing.mobile;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class IdentityCore extends Module {
    /** The identifiers synced; a later sync of the same type replaces the earlier one. */
    public final List<VisitorID> syncedIdentifiers = new CopyOnWriteArrayList<>();

    public IdentityCore(EventHub hub, IdentityModuleDetails details) {
        super(hub, details.getName());
        hub.register(this);
    }

    @Override
    void process(Event event) {
        if (event.type != EventType.i || event.source != EventSource.g || event.g == null) return;
        Map<String, String> ids = event.g.getStringMap("visitoridentifiers");
        if (ids == null) return;
        Object state = event.g.get("authenticationstate");
        VisitorID.AuthenticationState auth = VisitorID.AuthenticationState.fromValue(state instanceof Integer ? (Integer) state : 0);
        for (Map.Entry<String, String> e : ids.entrySet()) {
            syncedIdentifiers.removeIf(v -> v.idType.equals(e.getKey()));
            syncedIdentifiers.add(new VisitorID(e.getKey(), e.getValue(), auth));
        }
    }
}
