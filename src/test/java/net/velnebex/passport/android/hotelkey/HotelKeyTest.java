/*
 * Drives the hotel key screens end to end under Robolectric against HotelLock objects that share
 * one issued key. Tests open the screen through the link or ModalActivity and click through it.
 * run() pumps everything between steps: it idles the main looper and plays the system's part for
 * Alv2Service through systemStep, creating the service on a start, passing each start command, and
 * destroying it once it stops itself. It also makes each powered lock advertise to the scans
 * running. Locks answer on their own threads, so run() polls until a condition holds on a quiet
 * step and rethrows any failure a lock recorded. Tests then check the screens, the intents sent to
 * the service and each lock's heard log.
 */
package net.velnebex.passport.android.hotelkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;

import com.zallania.alv2core.ble.Alv2Service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.alv2.ble.data.BleStats;
import app.alv2.ble.data.NgState;
import app.ble.service.BleService;
import net.velnebex.passport.android.BackendTestCase;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.SchemeActivity;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.hotelKey.HotelKeyAuthFragment;
import net.velnebex.passport.android.fragment.hotelKey.HotelKeyFragment;
import net.velnebex.passport.android.fragment.hotelKey.HotelKeyInfoFragment;
import net.velnebex.passport.android.fragment.hotelKey.HotelKeyReceiveFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The hotel room key, reached by the hotel's link: a stand-in key station and door lock
 * (HotelLock) answer the app's Bluetooth lock service; this test plays the system's part for that
 * service (starting it for each startService, destroying it after stopSelf) and the radio's (each
 * powered lock advertises to the scans running).
 */
public class HotelKeyTest extends BackendTestCase {
    /**
     * Every lock a test made; run() advertises each and rethrows its failure, and powerOff() shuts
     * down their threads.
     */
    private final List<HotelLock> locks = new ArrayList<>();
    /**
     * Every intent passed to startService, in order, stop actions included, so tests can read the
     * extras the screen sent.
     */
    private final List<Intent> serviceIntents = new ArrayList<>();
    /**
     * Controller of the live lock service, null while none runs; systemStep creates it and
     * destroyIfStopped clears it after stopSelf, which is what the checks of service == null wait
     * on.
     */
    private ServiceController<Alv2Service> service;
    /**
     * Start id for each startCommand, counting up across the whole test.
     */
    private int startId;
    private Calendar checkin, checkout;
    /**
     * Key and attributes from one issue() call, given to each lock that lock() makes, so station
     * and door share a key unless a test replaces it.
     */
    private byte[][] issued;
    /**
     * Kept after the service is destroyed so a timeout can still show its last log entries.
     */
    private Alv2Service lastService;
    /**
     * Last foreground notification any service instance posted; null until one does.
     */
    private Notification foreground;

    @Before
    public void bluetoothOnAndAllowed() {
        // A fresh process: the service's statics start as they would.
        BleService.lastScanId = -1;
        // Date(0) means no earlier scan counts as recent, so the first scan of a test is not held
        // back.
        BleService.lastScanTime = new Date(0);
        BleStats.instance = null;
        NgState.instance = null;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Check-in is today at 15:00 and check-out two days on at 11:30; seconds are left as the
        // clock had them, which format() ignores, so the rows still match.
        checkin = Calendar.getInstance();
        checkin.set(Calendar.HOUR_OF_DAY, 15);
        checkin.set(Calendar.MINUTE, 0);
        checkout = (Calendar) checkin.clone();
        checkout.add(Calendar.DAY_OF_MONTH, 2);
        checkout.set(Calendar.HOUR_OF_DAY, 11);
        checkout.set(Calendar.MINUTE, 30);
        // Issued before any lock exists, so each lock() gets this same key.
        issued = HotelLock.issue(1203, checkin, checkout);
    }

    @After
    public void powerOff() {
        // Lock threads stop first; shutdownNow drops answers still queued for the service about to
        // be destroyed.
        for (HotelLock lock : locks) {
            lock.shutdown();
        }
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void receivesTheKeyAndOpensTheDoorTwice() {
        // Room type 255 makes this lock hand out the key and 2 makes the other open for it; both
        // advertise room 1203.
        HotelLock station = lock("00:11:22:33:44:01", 255, 1203);
        HotelLock door = lock("00:11:22:33:44:02", 2, 1203);
        // The door stays silent so only the station can answer the receive scan.
        door.powered = false;

        FragmentActivity modal = openHotelKey("1203");

        HotelKeyInfoFragment info = waitForScreen(modal, HotelKeyInfoFragment.class);
        assertEquals(List.of("exchange", "card", "issued"), station.heard);
        // rows() yields each row's title, then its value; both dates go through format().
        assertEquals(List.of("Room number", "1203", "Check-in", format(checkin), "Check-out", format(checkout)),
                rows((ListView) info.getView().findViewById(R.id.hotelKeyInfoList)));
        // The lock service ran in the foreground, its notification stopping the scan when tapped.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(foreground.getChannelId()));
        assertEquals("Hotel key", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("action_scan_stop", shadowOf(foreground.contentIntent).getSavedIntent().getAction());

        // Swapping which lock is on air means the door scan can only find the door.
        station.powered = false;
        door.powered = true;
        HotelKeyAuthFragment auth = openDoor(modal, true);
        assertEquals("Done", text(auth, R.id.hotelKeyAuthCancelButton));
        assertEquals(View.INVISIBLE, auth.getView().findViewById(R.id.hotelKeyAuthRetryButton).getVisibility());
        // The door also hears "save", the phone asking it to keep the current session key.
        assertEquals(List.of("exchange", "card", "opened", "save"), door.heard);

        // Done, and ten seconds on (a door just opened is not heard again sooner), the door again: the
        // session key the door saved is loaded instead of a new exchange.
        click(auth, R.id.hotelKeyAuthCancelButton);
        // Waits for the info screen and for the service to have stopped itself and been destroyed,
        // so the next open starts a fresh service.
        run(() -> screen(modal) instanceof HotelKeyInfoFragment && service == null);
        // Shifting the stored time back by 10000 ms makes ten seconds seem to have passed without
        // sleeping.
        BleService.lastScanTime = new Date(BleService.lastScanTime.getTime() - 10_000);
        openDoor(modal, true);
        // A load with the date the door saved makes the door reuse savedKey, so no exchange comes
        // before the second card.
        assertEquals(List.of("exchange", "card", "opened", "save", "load", "card", "opened"), door.heard);
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        lock("00:11:22:33:44:01", 255, 1203);
        // Turned off after the lock exists and before the screen opens, so the screen asks for
        // Bluetooth instead of scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        FragmentActivity modal = openModal("1203");

        ShadowActivity.IntentForResult request = shadowOf(modal).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertTrue(showing(modal, "Turn Bluetooth on and allow its use to receive the room key."));
        shadowOf(modal).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // An always-true condition just drains the looper and the service steps until nothing is
        // left to do.
        run(() -> true);
        assertTrue(screen(modal) instanceof HotelKeyFragment);
        // Nothing reached the service while Bluetooth stayed off.
        assertTrue(serviceIntents.isEmpty());

        // Asked again, the member turns it on, and the key comes.
        click(screen(modal), R.id.hotelKeyReceiveButton);
        request = shadowOf(modal).getNextStartedActivityForResult();
        // The adapter is enabled before the result comes back as OK.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(modal).receiveResult(request.intent, Activity.RESULT_OK, null);
        waitForScreen(modal, HotelKeyInfoFragment.class);
    }

    @Test
    public void roomNumberOfFourDigitsAtMostAndCancel() {
        // No lock exists, so the receive scan keeps running without finding a station.
        FragmentActivity modal = openModal("12345");
        HotelKeyReceiveFragment receive = waitForScreen(modal, HotelKeyReceiveFragment.class);
        // A registered scan callback shows the scan began, after which the first service intent
        // holds the room.
        run(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // The field takes four digits, so the link's fifth is dropped.
        assertEquals(1234L, serviceIntents.get(0).getLongExtra("ext_recv_room", -1));

        // Cancel stops the scan and goes back to the room number.
        click(receive, R.id.hotelKeyRecvCancelButton);
        run(() -> screen(modal) instanceof HotelKeyFragment && service == null);
        // Intent 0 started the scan and intent 1 is the stop that the cancel sent.
        assertEquals("action_scan_stop", serviceIntents.get(1).getAction());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertEquals("1234", text(screen(modal), R.id.hotelKeyRoomNoEditText));

        // Counted before the empty submit, to show that it starts nothing.
        int started = serviceIntents.size();
        ((TextView) screen(modal).getView().findViewById(R.id.hotelKeyRoomNoEditText)).setText("");
        click(screen(modal), R.id.hotelKeyReceiveButton);
        // Drains the click's work before the error is read.
        run(() -> true);
        assertEquals("Enter a room number of up to 4 digits.",
                String.valueOf(((TextInputLayout) screen(modal).getView().findViewById(R.id.hotelKeyRoomNoInputLayout)).getError()));
        assertEquals(started, serviceIntents.size());
        assertTrue(screen(modal) instanceof HotelKeyFragment);
    }

    @Test
    public void nothingFoundBeforeTheScanTimeout() {
        HotelLock station = lock("00:11:22:33:44:01", 255, 1203);
        HotelLock door = lock("00:11:22:33:44:02", 2, 1203);
        // Both silent, so the first scan pass finds nothing.
        station.powered = false;
        door.powered = false;
        FragmentActivity modal = openModal("1203");

        // No key station in five seconds: back to the room number.
        waitForScreen(modal, HotelKeyReceiveFragment.class);
        scanTimePasses();
        waitForScreen(modal, HotelKeyFragment.class);

        // Only the station is powered for the second try, so the receive succeeds at once.
        station.powered = true;
        click(screen(modal), R.id.hotelKeyReceiveButton);
        waitForScreen(modal, HotelKeyInfoFragment.class);
        station.powered = false;

        // No door in five seconds: failure, and a retry that finds it.
        click(screen(modal), R.id.hotelKeyAuthButton);
        HotelKeyAuthFragment auth = waitForScreen(modal, HotelKeyAuthFragment.class);
        // The door is still silent, so this pass ends without a door.
        scanTimePasses();
        run(() -> text(auth, R.id.hotelKeyDescriptionLabel).equals("The door could not be opened."));
        assertEquals(View.VISIBLE, auth.getView().findViewById(R.id.hotelKeyAuthFailTipLabel).getVisibility());
        door.powered = true;
        click(auth, R.id.hotelKeyAuthRetryButton);
        run(() -> text(auth, R.id.hotelKeyDescriptionLabel).equals("The door is open."));
        // The failed pass left nothing in the door's log, so the retry's entries make up the whole
        // list.
        assertEquals(List.of("exchange", "card", "opened", "save"), door.heard);
    }

    @Test
    public void leavingTheAppDuringTheReceiveScanScansAgainOnReturn() {
        HotelLock station = lock("00:11:22:33:44:01", 255, 1203);
        station.powered = false;
        Intent intent = new Intent(app, ModalActivity.class).putExtra("fragmentClass", HotelKeyFragment.class);
        // The controller is kept so the test can drive the activity's lifecycle itself.
        ActivityController<ModalActivity> controller = Robolectric.buildActivity(ModalActivity.class, intent.putExtra("RoomNo", "1203")).setup();
        FragmentActivity modal = controller.get();
        waitForScreen(modal, HotelKeyReceiveFragment.class);
        // Waits for the scan state so that the pause below interrupts a scan in progress.
        run(() -> service != null && service.get().state == BleService.ConnectionState.SCAN);

        // The member switches to another app, which stops the scan, and comes back to the same screen.
        controller.pause().stop();
        // Leaving ends the service altogether: it stops itself and systemStep destroys it.
        run(() -> service == null);
        controller.restart().start().resume();
        // Powered only after the return, so the key can only come from the scan started on resume.
        station.powered = true;
        waitForScreen(modal, HotelKeyInfoFragment.class);
        assertEquals(List.of("exchange", "card", "issued"), station.heard);
    }

    @Test
    public void theDoorRefusesAnotherKey() {
        lock("00:11:22:33:44:01", 255, 1203);
        FragmentActivity modal = openModal("1203");
        waitForScreen(modal, HotelKeyInfoFragment.class);
        // The station goes silent so the door scan meets only the door.
        locks.get(0).powered = false;
        // The front desk has issued the room a new key since.
        HotelLock door = lock("00:11:22:33:44:02", 2, 1203);
        // A second issue() draws a new random key, so the key the phone got from the station no
        // longer matches the door's.
        door.key = HotelLock.issue(1203, checkin, checkout)[0];

        HotelKeyAuthFragment auth = openDoor(modal, false);
        assertEquals(List.of("exchange", "card", "refused"), door.heard);
        // After a refusal the retry button shows and the cancel button reads Cancel instead of
        // Done.
        assertEquals(View.VISIBLE, auth.getView().findViewById(R.id.hotelKeyAuthRetryButton).getVisibility());
        assertEquals("Cancel", text(auth, R.id.hotelKeyAuthCancelButton));
    }

    // ---- the user's path and the system's part ----

    /** The hotel's link, as a member's browser hands it to the app: the main screen opens the hotel key screen. */
    private FragmentActivity openHotelKey(String roomNo) {
        agreedMember();
        // Fine location is granted only on this path, on top of the permissions from @Before.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The activity manager reports one task, holding one activity, whose base is
        // SchemeActivity.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.numActivities = 1;
        task.baseActivity = new ComponentName(app, SchemeActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mujipassport://hotelkey?RoomNo=" + roomNo));
        // Checks that the manifest routes the link to SchemeActivity before starting it by hand.
        assertEquals(SchemeActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Activity scheme = start(SchemeActivity.class, link);
        // Each hop waits until the activity has started the next one, then starts that:
        // SchemeActivity, the main screen, then the modal.
        waitFor(() -> shadowOf(scheme).peekNextStartedActivity() != null);
        Activity main = startNext(scheme);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return (FragmentActivity) startNext(main);
    }

    /** The hotel key screen as the main screen opens it for the link. */
    private FragmentActivity openModal(String roomNo) {
        Intent intent = new Intent(app, ModalActivity.class).putExtra("fragmentClass", HotelKeyFragment.class);
        return start(ModalActivity.class, intent.putExtra("RoomNo", roomNo));
    }

    /** A key station that hands out the key issued, or a door that opens for it. */
    private HotelLock lock(String address, int roomType, long room) {
        // The lock hooks itself to the shadow device at its address, so a connection to that
        // address reaches it.
        HotelLock lock = new HotelLock(address, roomType, room, issued);
        locks.add(lock);
        return lock;
    }

    /** Taps "Open the door" on the key's screen and waits for the door's answer. */
    private HotelKeyAuthFragment openDoor(FragmentActivity modal, boolean opens) {
        click(screen(modal), R.id.hotelKeyAuthButton);
        HotelKeyAuthFragment auth = waitForScreen(modal, HotelKeyAuthFragment.class);
        // run() waits for the expected text, so an outcome other than the expected one ends in a
        // timeout.
        String answer = opens ? "The door is open." : "The door could not be opened.";
        run(() -> text(auth, R.id.hotelKeyDescriptionLabel).equals(answer));
        return auth;
    }

    /** The five seconds the app gives a scan pass. */
    private void scanTimePasses() {
        // Only meaningful while scanning; backdating lastActivity by 5001 ms puts the pass one
        // millisecond past the five seconds.
        run(() -> service != null && service.get().state == BleService.ConnectionState.SCAN);
        service.get().lastActivity = new Date(System.currentTimeMillis() - 5_001);
    }

    /**
     * Runs the main looper, the system's part for the lock service and the locks' advertising until the
     * condition holds with nothing left for the system to do.
     */
    private void run(BooleanSupplier condition) {
        // A wall-clock deadline, since the locks answer on real threads.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // The system step comes first, so a service started by the last click exists before
            // the locks advertise.
            boolean busy = systemStep();
            for (HotelLock lock : locks) {
                // A lock's exception would otherwise stay on its own thread; rethrowing it here
                // fails the test at once.
                if (lock.failure != null) {
                    throw new AssertionError(lock.failure);
                }
                lock.advertise();
            }
            // A busy step always forces another pass, so a condition counts only on a step where
            // the system did nothing; a click that starts the service is checked again one pass
            // later.
            if (!busy && condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // Names the current screen and shows at most the last 12 entries of the lock
                // service's log.
                throw new AssertionError("timed out on " + screenName() + "; lock service log: " + (lastService == null ? ""
                        : lastService.logEntries.subList(Math.max(0, lastService.logEntries.size() - 12), lastService.logEntries.size())));
            }
            try {
                // The short sleep gives the lock threads time to answer before the next pass.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the service for each startService and destroys it after stopSelf, as the system does; true if it did. */
    private boolean systemStep() {
        // Idles first so that startService calls posted to the main looper have been made.
        shadowOf(Looper.getMainLooper()).idle();
        boolean busy = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Fails unless the manifest declares a service for the intent.
            assertNotNull("declared", app.getPackageManager().resolveService(intent, 0));
            serviceIntents.add(intent);
            // One controller serves consecutive starts; a new instance is built only after the
            // previous one was destroyed.
            if (service == null) {
                service = Robolectric.buildService(Alv2Service.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            lastService = service.get();
            if (shadowOf(lastService).getLastForegroundNotification() != null) {
                foreground = shadowOf(lastService).getLastForegroundNotification();
            }
            // Checked after each start so that a stop intent destroys the service before a later
            // start in this loop builds a new one.
            destroyIfStopped();
            busy = true;
        }
        // The service can also stop itself outside a start command, from a lock's answer for
        // instance, so this checks once more.
        busy |= destroyIfStopped();
        // Idles again so work posted by the start or destroy runs within this step.
        shadowOf(Looper.getMainLooper()).idle();
        return busy;
    }

    private boolean destroyIfStopped() {
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
            return true;
        }
        return false;
    }

    /**
     * Activity of the last waitForScreen, used only for timeout messages.
     */
    private FragmentActivity modal;

    private String screenName() {
        return modal == null ? "?" : String.valueOf(screen(modal));
    }

    private <T extends Fragment> T waitForScreen(FragmentActivity activity, Class<T> type) {
        modal = activity;
        // Also requires a view, since tests read the screen's views right after.
        run(() -> type.isInstance(screen(activity)) && screen(activity).getView() != null);
        return type.cast(screen(activity));
    }

    private static Fragment screen(FragmentActivity activity) {
        // The activity's first fragment hosts the screens, and the child in R.id.content is the
        // current one; an activity with no fragment makes get(0) throw.
        Fragment host = activity.getSupportFragmentManager().getFragments().get(0);
        return host.getChildFragmentManager().findFragmentById(R.id.content);
    }

    private static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
    }

    /** Whether a view of the activity shows the text. */
    private static boolean showing(Activity activity, String text) {
        // Breadth-first: children are appended to the list being walked, so the whole tree is
        // visited without recursion.
        List<View> views = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            // isShown rules out texts under a hidden parent.
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
                return true;
            }
            for (int j = 0; view instanceof ViewGroup && j < ((ViewGroup) view).getChildCount(); j++) {
                views.add(((ViewGroup) view).getChildAt(j));
            }
        }
        return false;
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, so the list need not be laid out.
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(R.id.hotelKeyInfoTitle)).getText().toString());
            texts.add(((TextView) row.findViewById(R.id.hotelKeyInfoData)).getText().toString());
        }
        return texts;
    }

    private static String format(Calendar c) {
        // Day and month unpadded, 24-hour time with two-digit minutes: 11:30 prints as 11:30, 9:05
        // as 9:05.
        return new SimpleDateFormat("d/M/yyyy H:mm", Locale.US).format(c.getTime());
    }
}
