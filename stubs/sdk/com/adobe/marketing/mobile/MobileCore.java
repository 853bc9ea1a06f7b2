// Stand-in for the Adobe Experience Platform Mobile SDK (not served by any registry): only what the app calls.
package com.adobe.marketing.mobile;

import android.app.Application;
import java.util.Map;

public class MobileCore {
    /** The core, created by the first e(app). */
    public static volatile Core a;
    /** The application last given to e(app). */
    public static volatile Application application;

    /** setApplication: keeps the application and creates the core once. */
    public static void e(Application app) {
        if (app == null) {
            Log.a("MobileCore", "setApplication failed - application is null");
            return;
        }
        application = app;
        synchronized (MobileCore.class) {
            if (a == null) a = new Core();
        }
    }

    /** The core, or null before e(app). */
    public static Core b() {
        return a;
    }

    /** lifecycleStart: dispatches a lifecycle start event with the given context data. */
    public static void c(Map<String, String> contextData) {
        Core core = a;
        if (core == null) {
            Log.a("MobileCore", "Failed to start lifecycle session (%s)", "Context must be set before calling SDK methods");
            return;
        }
        Event.Builder builder = new Event.Builder("LifecycleResume", EventType.n, EventSource.f);
        builder.a.g = new EventData().n("action", "start").o("additionalcontextdata", contextData);
        core.b.f(builder.a());
    }

    /** start: marks the core started and calls the callback. */
    public static void f(AdobeCallback<?> callback) {
        Core core = a;
        if (core == null) {
            Log.a("MobileCore", "Failed to start (%s)", "Context must be set before calling SDK methods");
            return;
        }
        core.started = true;
        if (callback != null) callback.call(null);
    }
}
