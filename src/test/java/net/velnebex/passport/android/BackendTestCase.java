package net.velnebex.passport.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.util.ClientHolder;
import local.backend.BackendServer;
import net.velnebex.passport.android.fi.R;

import okhttp3.Dispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app under Robolectric against the replacement backend, started on the port that the
 * app's domain setting (url_corporate_domain) names. A file lock keeps test runs of several
 * checkouts on one machine from sharing that port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase {

    /** The example data's first member: number, and the auth salt the app keeps as app_auth_key. */
    protected static final String MEMBER = "2000000000017";
    protected static final String MEMBER_SALT = "5b1c7e0a9d2f4836";

    protected Application app;
    protected BackendServer server;
    private FileChannel portLock;

    /** The backend's data: the example data file unless a test gives its own. */
    protected String backendData() {
        try {
            return new String(Files.readAllBytes(Paths.get("stubs/backend-data.json")), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void startBackend() throws IOException {
        app = RuntimeEnvironment.getApplication();
        int port = Uri.parse(app.getString(R.string.url_corporate_domain)).getPort();
        portLock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "backend-" + port + ".lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock unused = portLock.lock();
        server = BackendServer.start(port, backendData());
    }

    @After
    public void stopBackend() throws IOException {
        server.stop();
        portLock.close();
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The state of a member who has agreed to the terms before: what the splash leads to MainActivity with. */
    protected void agreedMember() {
        prefs().edit().putBoolean("isAgree", true).putString("barcodeNo", MEMBER)
                .putString("app_auth_key", MEMBER_SALT).commit();
    }

    /** Builds and shows the activity, then lets it load. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Shows the activity that the given one started last, as the system would. */
    protected Activity startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        try {
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper for a while, with the backend's replies and delayed steps arriving, then
     * on until no call of the app's HTTP client is left running, however slow the machine.
     */
    protected void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pause();
        }
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // A call posts its reply before it counts as done: idle after the count runs the reply
            boolean wasCalling = calling();
            shadowOf(Looper.getMainLooper()).idle();
            if (!wasCalling && !calling()) {
                return;
            }
            pause();
        }
    }

    private static boolean calling() {
        Dispatcher calls = ClientHolder.instance.client.dispatcher();
        return calls.runningCallsCount() + calls.queuedCallsCount() > 0;
    }

    /** Runs the main looper, with the replies of the backend arriving, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            pause();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
