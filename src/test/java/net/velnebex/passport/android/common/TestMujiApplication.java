package net.velnebex.passport.android.common;

import android.graphics.Bitmap;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.provider.FirebaseInitProvider;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import org.robolectric.Robolectric;

/**
 * The application as Robolectric runs it (robolectric.properties): on a device the manifest's
 * FirebaseInitProvider (and the Facebook SDK's FacebookInitProvider) start their SDKs before Application.onCreate; Robolectric installs no
 * content providers, so this does what the platform would, then the app's own onCreate runs.
 * Firebase keeps its app and its token store in static fields, which outlive one test's
 * application: they are cleared first, as a new process would have them.
 * Robolectric's native runtime fills its JNI constants (java.io.FileDescriptor, the java.nio
 * buffers) on first use, with the JNIEnv that the latest caller left in one shared global, so two
 * threads getting there at once (the image loader's decodes) use each other's JNIEnv and abort the
 * JVM. A device's runtime fills them at process start; here one buffer copy does it on the main
 * thread first (in NATIVE graphics mode; the LEGACY bitmap stays in Java).
 */
public class TestMujiApplication extends MujiApplication {

    @Override
    public void onCreate() {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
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
