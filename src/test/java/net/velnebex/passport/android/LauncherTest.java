/*
 * Resolves the launch intent from the manifest the way a launcher would, builds the activity it
 * names, and checks three things: the application class set by @Config is the one in use, the
 * activity is SplashActivity, and SplashFragment fills base_fragment.
 */
package net.velnebex.passport.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.fragment.splash.SplashFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class LauncherTest extends BackendTestCase {

    @Test
    @Config(application = MujiApplication.class)
    public void launcherIntentOpensTheSplashScreen() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the resolved component rather than being written here, so the test
        // follows whichever activity the manifest marks as launcher.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        // setup() takes the activity through create, start and resume, so a fragment added while
        // it is created is in place by the lookup below; no settle() follows, so no backend reply
        // is waited for.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertEquals(MujiApplication.class, activity.getApplication().getClass());
        assertEquals(SplashActivity.class, activity.getClass());
        assertTrue(((SplashActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.base_fragment) instanceof SplashFragment);
    }
}
