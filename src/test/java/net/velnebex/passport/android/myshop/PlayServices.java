package net.velnebex.passport.android.myshop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.widget.FrameLayout;

import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays Google Play services' part on the test device, where the real packages find no service
 * app: the services are present ({@link Available}, a Robolectric shadow); the fused location
 * service binds and stays connecting, so the test gives each fix through the listener the code
 * registered; the maps module is a recording stand-in behind the maps package's creator
 * interface, and {@link #mapReady()} answers the getMapAsync calls the code waits on.
 */
public final class PlayServices {

    /** Use with @Config(instrumentedPackages = "com.google.android.gms.common", shadows = PlayServices.Available.class). */
    @Implements(GooglePlayServicesUtilLight.class)
    public static class Available {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            return 0;
        }
    }

    /** Every call made on the maps stand-in: interface method name and arguments. */
    public static final List<Object[]> calls = new ArrayList<>();
    private static final List<Object> mapCallbacks = new ArrayList<>();
    private static IGoogleMapDelegate map;

    public static void install(Application app) throws Exception {
        calls.clear();
        mapCallbacks.clear();
        Intent location = new Intent("com.google.android.location.internal.GoogleLocationManagerService.START")
                .setPackage("com.google.android.gms");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(location,
                new ComponentName("com.google.android.gms", "GoogleLocationManagerService"), new Binder());
        Class<?> creator = Class.forName("com.google.android.gms.maps.internal.zze");
        for (Field f : Class.forName("com.google.android.gms.maps.internal.zzbz").getDeclaredFields()) {
            if (f.getType() == creator) {
                f.setAccessible(true);
                f.set(null, stub(creator, null));
            }
        }
        map = (IGoogleMapDelegate) stub(IGoogleMapDelegate.class, null);
    }

    /** The map becomes ready: each waiting getMapAsync callback gets it. */
    public static void mapReady() throws Exception {
        for (Object callback : new ArrayList<>(mapCallbacks)) {
            invokeWith(callback, map);
        }
        mapCallbacks.clear();
    }

    /** The arguments of each call of the named method. */
    public static List<Object> args(String method) {
        List<Object> out = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(method)) {
                out.add(((Object[]) call[1])[0]);
            }
        }
        return out;
    }

    public static List<MarkerOptions> markers() {
        List<MarkerOptions> out = new ArrayList<>();
        for (Object o : args("addMarker")) {
            out.add((MarkerOptions) o);
        }
        return out;
    }

    /** The user taps the info window of the pin with this title. */
    public static void tapInfoWindow(String title) throws Exception {
        List<Object> listeners = args("setOnInfoWindowClickListener");
        for (MarkerOptions options : markers()) {
            if (title.equals(options.getTitle())) {
                invokeWith(listeners.get(listeners.size() - 1),
                        stub(Class.forName("com.google.android.gms.internal.maps.zzt"), options));
            }
        }
    }

    private static void invokeWith(Object target, Object arg) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getParameterTypes().length == 1 && m.getParameterTypes()[0].isInterface()
                    && m.getParameterTypes()[0].isInstance(arg)) {
                m.setAccessible(true);
                m.invoke(target, arg);
                return;
            }
        }
    }

    /** A stand-in for one maps interface; getters answer from the source object where it has them. */
    private static Object stub(Class<?> type, Object source) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? proxy == args[0]
                        : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName();
            }
            calls.add(new Object[] {m.getName(), args == null ? new Object[] {null} : args});
            Class<?> r = m.getReturnType();
            if (m.getName().equals("getMapAsync")) {
                mapCallbacks.add(args[0]);
                return null;
            }
            if (source != null && args == null) {
                try {
                    return source.getClass().getMethod(m.getName()).invoke(source);
                } catch (NoSuchMethodException ignored) {
                    // not a getter of the source
                }
            }
            if (r == IObjectWrapper.class) {
                return ObjectWrapper.wrap(m.getName().equals("onCreateView")
                        ? new FrameLayout(org.robolectric.RuntimeEnvironment.getApplication())
                        : args == null ? null : args[0]);
            }
            if (r == boolean.class) {
                return false;
            }
            if (r.isPrimitive() && r != void.class) {
                return r == float.class ? 0f : r == long.class ? 0L : r == double.class ? 0d : 0;
            }
            if (r.isInterface() && r.getName().startsWith("com.google.android.gms")) {
                return stub(r, args == null ? null : args[0]);
            }
            return null;
        });
    }

    private PlayServices() {
    }
}
