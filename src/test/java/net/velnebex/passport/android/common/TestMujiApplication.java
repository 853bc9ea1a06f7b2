package net.velnebex.passport.android.common;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

/**
 * The application as Robolectric runs it (robolectric.properties): on a device the manifest's
 * FirebaseInitProvider starts Firebase before Application.onCreate; Robolectric installs no
 * content providers, so this does what the platform would, then the app's own onCreate runs.
 */
public class TestMujiApplication extends MujiApplication {

    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, getPackageName() + ".firebaseinitprovider");
        super.onCreate();
    }
}
