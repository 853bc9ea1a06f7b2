package net.velnebex.passport.android.common;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.provider.FirebaseInitProvider;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

/**
 * The application as Robolectric runs it (robolectric.properties): on a device the manifest's
 * FirebaseInitProvider (and the Facebook SDK's FacebookInitProvider) start their SDKs before Application.onCreate; Robolectric installs no
 * content providers, so this does what the platform would, then the app's own onCreate runs.
 * Firebase keeps its app and its token store in static fields, which outlive one test's
 * application: they are cleared first, as a new process would have them.
 */
public class TestMujiApplication extends MujiApplication {

    @Override
    public void onCreate() {
        FirebaseApp.clearInstancesForTest();
        try {
            Field store = FirebaseMessaging.class.getDeclaredField("store");
            store.setAccessible(true);
            store.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Robolectric.setupContentProvider(FirebaseInitProvider.class, getPackageName() + ".firebaseinitprovider");
        Robolectric.setupContentProvider(FacebookInitProvider.class, getPackageName() + ".FacebookInitProvider");
        super.onCreate();
    }
}
