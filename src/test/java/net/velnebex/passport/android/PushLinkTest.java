/*
 * Tests how the app handles push messages, taps on notifications, deep links and following a shop.
 * Each test drives one entry activity by hand: the messaging service, NotificationActivity,
 * SchemeActivity or MainActivity. It sets the task the system would report with task(), then reads
 * the next activity intent with next() and starts that intent itself. Backend effects are checked
 * through server.requests and server.setData. The push-token test fills Firebase's own token store
 * with firebaseHasToken, so the registration service finds a token. It then moves the looper clock
 * with until() so timed lookups can end.
 */
package net.velnebex.passport.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.Collections;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.service.MujiFirebaseMessagingService;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.myshop.ShopDetailWebFragment;

import local.backend.BackendServer;
import net.velnebex.passport.android.service.MujiFcmRegistrationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Push messages, their taps, deep links and following a shop from a link. */
public class PushLinkTest extends BackendTestCase {

    /** The task the system reports to NotificationActivity and SchemeActivity. */
    private void task(int activities, Class<?> root) {
        // setTasks replaces the list the shadow ActivityManager reports, so each call overrides
        // the task set by an earlier one in the same test.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.numActivities = activities;
        task.baseActivity = new ComponentName(app, root);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    private Intent next(Activity from) {
        // peek leaves the intent queued while polling; getNext then removes it, so a later next()
        // on the same activity sees only newer starts.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Like waitFor, with the clock moving on (the advertising ID lookup times out on it). */
    private static void until(java.util.function.BooleanSupplier condition) {
        // Up to 100 rounds of 100 ms move the looper clock 10 s at most, with a 20 ms real pause
        // each round for background threads; the final assertion fails with a message if the
        // condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pause();
        }
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    /**
     * A private copy of the base class's pause, which this class cannot call because it is private
     * there.
     */
    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private Notification receive(RemoteMessage message) {
        // Each message gets a freshly built and created service whose onMessageReceived is called
        // directly, as the messaging library would call it.
        Robolectric.buildService(MujiFirebaseMessagingService.class).create().get().onMessageReceived(message);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The notification posted last is read from the shadow manager, so earlier notifications
        // from the same test are ignored.
        return shadowOf(manager).getAllNotifications().get(shadowOf(manager).size() - 1);
    }

    @Test
    public void aPushMessageIsShownAndItsTapOpensTheMainScreenWithItsTarget() {
        agreedMember();
        // The message's data map carries type, ticker, title, text and target; the assertions show
        // title and text becoming the notification's content and target going into the tap intent.
        Notification shown = receive(new RemoteMessage.Builder("app").addData("type", "1").addData("ticker", "New coupon")
                .addData("title", "Coupons").addData("text", "A coupon is waiting").addData("target", "6-1").build());
        assertEquals("muji_channel_01", shown.getChannelId());
        assertEquals("Coupons", shadowOf(shown).getContentTitle().toString());
        assertEquals("A coupon is waiting", shadowOf(shown).getContentText().toString());
        // Auto-cancel removes the notification once it is tapped.
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // getSavedIntent reads the Intent wrapped in the PendingIntent, so the tap can be replayed
        // by starting it directly.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("6-1", tap.getStringExtra("target"));
        // With a target the tap starts a new task; the next test shows that a message without a
        // target sets no such flag.
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // the app was not running: the tap opens the main screen after the version check
        task(1, NotificationActivity.class);
        Activity tapped = start(NotificationActivity.class, tap);
        Intent mainIntent = next(tapped);
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
        assertEquals("6-1", mainIntent.getStringExtra("target"));
        // Exactly one general-list request shows that the version check ran once before the main
        // screen was started.
        assertEquals(1, server.requests("getGeneralList").size());
        assertTrue(tapped.isFinishing());

        // 6-1 is the side menu's: the purchase history page
        MainActivity main = start(MainActivity.class, mainIntent);
        boolean historyOpened = false;
        // The main screen may start several activities, so every queued intent is drained and any
        // one naming WebViewActivity counts; intents with no component are skipped by the null
        // check.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            historyOpened |= i.getComponent() != null
                    && WebViewActivity.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(historyOpened);
    }

    @Test
    public void aPushWithoutTargetStartsNoNewTaskAndATapInARunningAppReturnsToItsRoot() {
        // No member is stored yet, which shows that receiving a message does not depend on one.
        Notification shown = receive(new RemoteMessage.Builder("app").addData("title", "Hello").build());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertFalse(tap.hasExtra("target"));
        assertEquals(0, tap.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // the app runs on its main screen
        agreedMember();
        start(MainActivity.class, new Intent(app, MainActivity.class));
        // Three activities rooted at MainActivity describe an app that is already running on its
        // main screen.
        task(3, MainActivity.class);
        Activity tapped = start(NotificationActivity.class, tap.putExtra("target", "1-2"));
        Intent root = next(tapped);
        assertEquals(MainActivity.class.getName(), root.getComponent().getClassName());
        // Masking with CLEAR_TOP and comparing to the flag checks that it is set while ignoring
        // every other flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, root.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // not single-top, so the system finishes the running root and creates it anew with the target
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE, app.getPackageManager().resolveActivity(root, 0).activityInfo.launchMode);
        MainActivity main = start(MainActivity.class, root);
        assertEquals(R.id.membership_card_fragment, main.navController.getCurrentDestination().getId());
        assertEquals("1-2", main.navController.getCurrentBackStackEntry().getArguments().getString("target"));

        // opened again from the recent tasks, alone: the app starts from the splash
        task(1, NotificationActivity.class);
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY marks a start from the recent tasks; with task(1,
        // ...) the notification activity is alone, so it goes to the splash.
        Activity fromHistory = start(NotificationActivity.class,
                new Intent(app, NotificationActivity.class).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertEquals(SplashActivity.class.getName(), next(fromHistory).getComponent().getClassName());
    }

    @Test
    public void aNewsPushOpensTheNewsPageAfterMarkingItRead() {
        agreedMember();
        // With "5-1-N1001" the part after the last dash, N1001, is sent to getMujiNewsDetail as
        // newsid, as the assertion below shows.
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("target", "5-1-N1001"));
        Intent page = next(main);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("N1001", server.requests("getMujiNewsDetail").get(0).params.get("newsid"));
        // Exactly one readNews request is made before the news page opens.
        assertEquals(1, server.requests("readNews").size());
    }

    private Intent link(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Checking that the URI resolves to SchemeActivity makes every link test fail early if the
        // manifest's intent filter stops matching it.
        assertEquals(SchemeActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return intent;
    }

    @Test
    public void deepLinksHandTheirValueToTheMainScreen() {
        agreedMember();
        task(1, SchemeActivity.class);
        Activity scheme = start(SchemeActivity.class, link("mujipassport://app.shopFollow?shopCode=000102"));
        Intent main = next(scheme);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("000102", main.getStringExtra("scheme_shop_code"));
        // Both flags are masked together and must both be set, so the link reuses an existing main
        // screen rather than stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                main.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));

        // Each link gets a new SchemeActivity; the task set above still applies, and the value
        // arrives under a key named for the link's parameter.
        Intent product = next(start(SchemeActivity.class, link("mujipassport://productDetail?janCode=4547315000011")));
        assertEquals("4547315000011", product.getStringExtra("scheme_jan_code"));
        Intent room = next(start(SchemeActivity.class, link("mujipassport://hotelkey?RoomNo=305")));
        assertEquals("305", room.getStringExtra("scheme_room_no"));

        // an unknown host still opens the main screen, with nothing to handle
        Intent unknown = next(start(SchemeActivity.class, link("mujipassport://elsewhere?shopCode=000102")));
        assertEquals(MainActivity.class.getName(), unknown.getComponent().getClassName());
        // getExtras returns null here, meaning the intent carries no extras at all, not even an
        // empty bundle.
        assertNull(unknown.getExtras());
    }

    @Test
    public void withoutAMemberALinkGoesToTheSplash() {
        // No member is stored, so the link leads to the splash and, as the count below shows, no
        // version check is made.
        task(1, SchemeActivity.class);
        Activity scheme = start(SchemeActivity.class, link("mujipassport://shopFollow?shopCode=000102"));
        assertEquals(SplashActivity.class.getName(), next(scheme).getComponent().getClassName());
        assertEquals(0, server.requests("getGeneralList").size());
    }

    @Test
    public void aLinkWhenAnUpdateIsRequiredShowsTheUpdatePromptInstead() {
        agreedMember();
        // The same one-entry generalList as in MainShellTest makes an update required.
        server.setData("generalList", "[{\"masterCategory\":\"config\",\"List\":[{\"Code\":\"requiedversion\",\"option1\":\"9.0.0\"}]}]");
        task(1, SchemeActivity.class);
        Intent main = next(start(SchemeActivity.class, link("mujipassport://shopFollow?shopCode=000102")));
        MainActivity activity = start(MainActivity.class, main);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("VersionUpDialogFragment"));
        // No addFavoriteStore request is sent, so the prompt stops the shop follow the link asked
        // for.
        assertEquals(0, server.requests("addFavoriteStore").size());
    }

    private ShopDetailWebFragment shopPage(Intent intent) {
        WebViewActivity page = start(WebViewActivity.class, intent);
        // The page's first fragment is cast to ShopDetailWebFragment, so this helper expects shop
        // pages only.
        ShopDetailWebFragment fragment = (ShopDetailWebFragment) page.getSupportFragmentManager().getFragments().get(0);
        WebView web = fragment.getView().findViewById(R.id.webView);
        // Under Robolectric the WebView loads nothing, so onPageFinished is called by hand with
        // the last loaded URL to run what the page's finish hook does.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // the follow toast comes a second after the following state has arrived
        TextView toast = fragment.getView().findViewById(R.id.toastFollowingStore).findViewById(R.id.message);
        // At most 100 rounds of 100 ms, 10 s of looper clock, stopping once the toast has text;
        // the callers assert what that text is.
        for (int i = 0; i < 100 && toast.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pause();
        }
        return fragment;
    }

    @Test
    public void followingAShopFromALinkShowsItsPageFollowed() {
        agreedMember();
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("scheme_shop_code", "000102"));
        Intent page = next(main);
        // The followed shop's code is sent to addFavoriteStore in the shop_cd parameter.
        assertEquals("000102", server.requests("addFavoriteStore").get(0).params.get("shop_cd"));
        assertEquals("000102", page.getStringExtra("SHOP_ID"));
        assertTrue(page.getBooleanExtra("IS_SCHEME", false));
        // On success the page gets IS_SCHEME true and no SCHEME_ERROR, which the page then shows
        // as the following message.
        assertNull(page.getStringExtra("SCHEME_ERROR"));

        ShopDetailWebFragment shop = shopPage(page);
        assertEquals("000102", server.requests("getFavoriteStore").get(0).params.get("shop_cd"));
        // isFavorite is true once the getFavoriteStore reply for the same shop_cd has been
        // handled.
        assertTrue(shop.isFavorite);
        assertEquals(app.getString(R.string.store_following_message),
                ((TextView) shop.getView().findViewById(R.id.toastFollowingStore).findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void aLaterLinkWithNothingToHandleDoesNotFollowTheShopAgain() {
        agreedMember();
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("scheme_shop_code", "000102"));
        // next consumes the shop page intent from the first follow, leaving only newer starts
        // queued.
        next(main);
        // an unknown link brings the main screen back with no extras
        main.onNewIntent(new Intent(app, MainActivity.class));
        settle();
        // The count stays at one: the intent without scheme_shop_code does not repeat the follow
        // made at start.
        assertEquals(1, server.requests("addFavoriteStore").size());
    }

    @Test
    public void aShopThatCannotBeFollowedShowsItsError() {
        agreedMember();
        // The errors section makes the backend answer addFavoriteStore with code 301 instead of
        // success.
        server.setData("errors", "{\"addFavoriteStore\": 301}");
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("scheme_shop_code", "000102"));
        Intent page = next(main);
        // The error text travels to the page as SCHEME_ERROR and is shown in the same toast view
        // used for the following message.
        assertEquals(app.getString(R.string.following_store_error), page.getStringExtra("SCHEME_ERROR"));
        ShopDetailWebFragment shop = shopPage(page);
        assertEquals(app.getString(R.string.following_store_error),
                ((TextView) shop.getView().findViewById(R.id.toastFollowingStore).findViewById(R.id.message)).getText().toString());
    }

    /** Firebase's part: the token it has fetched, kept in its own store as it keeps it. */
    private void firebaseHasToken(String token) throws Exception {
        // Writes the marker file in the no-backup directory and the token entry, keyed with the
        // sender ID from gcm_defaultSenderId and holding token, appVersion and timestamp as JSON,
        // so the library reads back the given token.
        new java.io.File(androidx.core.content.ContextCompat.getNoBackupFilesDir(app),
                "com.google.android.gms.appid-no-backup").createNewFile();
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString(
                "|T|" + app.getString(R.string.gcm_defaultSenderId) + "|*",
                new org.json.JSONObject().put("token", token).put("appVersion", "1")
                        .put("timestamp", System.currentTimeMillis()).toString()).commit();
    }

    private MujiFcmRegistrationIntentService register() {
        // The token passed to onNewToken is not the one the checks expect; they expect the token
        // placed in the store by firebaseHasToken.
        Robolectric.buildService(MujiFirebaseMessagingService.class).create().get().onNewToken("new");
        // The service that onNewToken started is taken from the shadow application, then built
        // with that same intent and run through startCommand as the system would run it.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(MujiFcmRegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        return Robolectric.buildService(MujiFcmRegistrationIntentService.class, registration)
                .create().startCommand(0, 1).get();
    }

    @Test
    public void aNewPushTokenIsStoredSentWithTheAccountAndRegisteredWithPinpoint() throws Exception {
        agreedMember();
        firebaseHasToken("fcm-token-7");
        MujiFcmRegistrationIntentService service = register();
        until(() -> server.requests("updateAccount").size() > 0);
        assertEquals("fcm-token-7", prefs().getString("deviceTolen", ""));
        BackendServer.Request update = server.requests("updateAccount").get(0);
        assertEquals("fcm-token-7", update.params.get("deviceToken"));
        // Besides the stored token, the update sends appType "2".
        assertEquals("2", update.params.get("appType"));
        // no Play services here, so no advertising ID goes with it
        assertFalse(update.params.containsKey("adID"));
        // pinpointManager is set on the service only later, so the test waits for it before
        // reading the device token.
        until(() -> service.pinpointManager != null);
        assertEquals("fcm-token-7", service.pinpointManager.getNotificationClient().getDeviceToken());

        // the account has that token now: nothing more is sent
        server.clearRequests();
        register();
        // The account is read, and since it already holds this token no updateAccount follows.
        until(() -> server.requests("getAccountInfo").size() > 0);
        settle();
        assertEquals(0, server.requests("updateAccount").size());

        // push switched off and no advertising ID: nothing to send, the account is not even read
        prefs().edit().putBoolean("userGCM", false).commit();
        firebaseHasToken("fcm-token-8");
        server.clearRequests();
        register();
        // The new token is still stored locally even though nothing goes to the backend.
        until(() -> "fcm-token-8".equals(prefs().getString("deviceTolen", "")));
        settle();
        assertEquals(0, server.requests("getAccountInfo").size());
    }
}
