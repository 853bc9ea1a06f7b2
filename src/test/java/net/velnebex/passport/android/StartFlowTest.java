/*
 * Drives the app's startup path in Robolectric against the backend stub from BackendTestCase. It
 * launches the splash screen the way the launcher would, walks through the introduction and
 * agreement screens, and checks which screen comes next for different backend replies and stored
 * preferences. The helpers next, waitForStart and settleBriefly move the main looper's clock
 * forward in 100 ms steps so that posted and delayed work runs, and they poll until the activity
 * has queued another start. Tests share state only through prefs() and server, and each one seeds
 * them before launching because the splash reads them as it starts.
 */
package net.velnebex.passport.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.other.RestoreSNSFragment;
import net.velnebex.passport.android.view.activity.MaintenanceActivity;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.webview.DisableAutoLoginWebViewFragment;

import app.api.GeneralListRequest;
import app.image.CacheManager;

import net.velnebex.passport.android.service.GeneralListService;
import net.velnebex.passport.android.service.MujiFcmRegistrationIntentService;
import net.velnebex.passport.android.service.MultipleChoiceProductService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The way from the launcher to the main screen. */
public class StartFlowTest extends BackendTestCase {

    /** What the activity starts next, once its delayed steps and the backend's replies have run. */
    private Intent next(Activity from) {
        // Waits first, then takes the queued intent; getNextStartedActivity removes it from the
        // shadow's queue, so a second call returns a later start or null.
        waitForStart(from);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Like waitFor, with the clock moving on, so delayed steps come due. */
    private void waitForStart(Activity from) {
        // At most 100 rounds, about 10 s of virtual time and 2 s of real sleep. peek leaves the
        // intent queued for next or startNext to take. If nothing starts, the loop ends quietly
        // and the caller's own assertion reports it.
        for (int i = 0; i < 100 && shadowOf(from).peekNextStartedActivity() == null; i++) {
            settleBriefly();
        }
    }

    private static void settleBriefly() {
        // Advances the paused main looper's clock by 100 ms and runs every task that comes due in
        // that window.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        try {
            // A real sleep gives background threads, such as calls to the stub server, time to
            // finish and post their results to the main looper before the next round. An interrupt
            // is turned into a test failure rather than ignored.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private Activity launch() {
        // Asks the package manager for the package's launch intent, so the splash gets the same
        // intent a launcher tap would send.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(SplashActivity.class, intent);
    }

    private static String generalList(String requiredVersion, String maintenanceLink) {
        // Builds one config category with two entries: the required version in option1 of the
        // requiedversion entry, and the maintenance message, link label and link URL in option1 to
        // option3. For example, generalList("1.0.1", "") yields required version 1.0.1 and an
        // empty maintenance link.
        return "[{\"masterCategory\":\"config\",\"List\":["
                + "{\"Name\":\"Required version\",\"Code\":\"requiedversion\",\"option1\":\"" + requiredVersion + "\"},"
                + "{\"Name\":\"Maintenance\",\"Code\":\"maintenance\",\"option1\":\"Back at six.\","
                + "\"option2\":\"Learn more\",\"option3\":\"" + maintenanceLink + "\"}]}]";
    }

    @Test
    public void freshInstallGoesThroughIntroductionAndAgreementToTheMainScreen() {
        // The push token is stored before launch because registration reads it; it must come back
        // as the deviceToken parameter.
        prefs().edit().putString("deviceTolen", "push-token-1").commit();
        Activity splash = launch();
        // Checked straight after start, so the general list must already have been requested while
        // the splash started.
        assertEquals(1, server.requests("getGeneralList").size());

        // The splash moves on only after a delay, so startNext would find nothing queued without
        // this wait.
        waitForStart(splash);
        Activity intro = startNext(splash);
        assertTrue(intro instanceof IntroductionActivity);
        intro.findViewById(R.id.introduction_start_button).performClick();
        Activity agreement = startNext(intro);
        assertTrue(agreement instanceof AgreementActivity);

        // the terms come from the asset files the strings name
        assertTrue(((TextView) agreement.findViewById(R.id.terms_of_service)).getText().length() > 100);
        // Besides the length check on the terms, the title must be non-empty, which shows the
        // personal-information text was loaded too.
        assertTrue(((TextView) agreement.findViewById(R.id.handling_of_personal_information_title)).getText().length() > 0);
        Button agree = agreement.findViewById(R.id.button_agree);
        // The agree button needs both boxes ticked; after only the first one it must still be
        // disabled.
        assertFalse(agree.isEnabled());
        agreement.findViewById(R.id.termOfServiceCheckBox).performClick();
        assertFalse(agree.isEnabled());
        agreement.findViewById(R.id.handlingOfPersonalInformationCheckBox).performClick();
        assertTrue(agree.isEnabled());

        agree.performClick();
        // Registration runs asynchronously, and isAgree is only written once it succeeds, so the
        // test waits on that flag.
        waitFor(() -> prefs().getBoolean("isAgree", false));
        // The token seeded above must be sent unchanged, together with appType "2".
        assertEquals("push-token-1", server.requests("registAccountApp").get(0).params.get("deviceToken"));
        assertEquals("2", server.requests("registAccountApp").get(0).params.get("appType"));
        String barcodeNo = prefs().getString("barcodeNo", "");
        assertEquals(server.requests("registAccountApp").size(), 1);
        // The barcode number and auth key come from the registration reply and are expected to be
        // stored in the preferences.
        assertTrue(barcodeNo.startsWith("2"));
        assertFalse(prefs().getString("app_auth_key", "").isEmpty());
        Intent main = shadowOf(agreement).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The main screen is expected to receive 0 in FIRST_BOTTOM_NAVIGATION. The agreement
        // screen finishes so that back does not return to it.
        assertEquals(0, main.getIntExtra("FIRST_BOTTOM_NAVIGATION", -1));
        assertTrue(agreement.isFinishing());
    }

    @Test
    public void aRegistrationErrorShowsItsDialogAndLetsTheUserTryAgain() {
        // The stub answers registAccountApp with HTTP 500.
        server.setData("errors", "{\"registAccountApp\": 500}");
        AgreementActivity agreement = start(AgreementActivity.class, new Intent(app, AgreementActivity.class));
        agreement.findViewById(R.id.termOfServiceCheckBox).performClick();
        agreement.findViewById(R.id.handlingOfPersonalInformationCheckBox).performClick();
        Button agree = agreement.findViewById(R.id.button_agree);
        agree.performClick();
        // The button is expected to be re-enabled when the request fails, so waiting on it marks
        // the end of the failed call.
        waitFor(agree::isEnabled);
        assertNotNull(agreement.getSupportFragmentManager().findFragmentByTag("DialogFragment"));
        // A failed registration must leave isAgree unset and start no other screen.
        assertFalse(prefs().getBoolean("isAgree", false));
        assertNull(shadowOf(agreement).getNextStartedActivity());
    }

    @Test
    public void anIncompleteRegistrationReplyShowsTheErrorAndLetsTheUserTryAgain() {
        // A reply with resultCode 0 and a null errorMessage must be treated as a failure too, with
        // the same dialog and re-enabled button.
        server.setData("errors", "{\"registAccountApp\": {\"resultCode\": 0, \"errorMessage\": null}}");
        AgreementActivity agreement = start(AgreementActivity.class, new Intent(app, AgreementActivity.class));
        agreement.findViewById(R.id.termOfServiceCheckBox).performClick();
        agreement.findViewById(R.id.handlingOfPersonalInformationCheckBox).performClick();
        Button agree = agreement.findViewById(R.id.button_agree);
        agree.performClick();
        settle();
        assertTrue(agree.isEnabled());
        assertNotNull(agreement.getSupportFragmentManager().findFragmentByTag("DialogFragment"));
        assertNull(shadowOf(agreement).getNextStartedActivity());
    }

    @Test
    public void restoreOffersTheProvidersAndItsResultDecidesTheWayOn() {
        // Seeds a member so the test can see that the cancelled restore below clears the barcode
        // and key.
        prefs().edit().putString("barcodeNo", MEMBER).putString("app_auth_key", MEMBER_SALT).commit();
        IntroductionActivity intro = start(IntroductionActivity.class, new Intent(app, IntroductionActivity.class));
        intro.findViewById(R.id.introduction_restore_button).performClick();
        settle();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Four providers are listed; item 3 is expected to start GoogleLoginActivity with
        // googleProcessingType 2.
        assertEquals(4, list.getListView().getAdapter().getCount());
        shadowOf(list).clickOnItem(3);
        Intent google = shadowOf(intro).getNextStartedActivityForResult().intent;
        assertEquals(GoogleLoginActivity.class.getName(), google.getComponent().getClassName());
        assertEquals(2, google.getIntExtra("googleProcessingType", 0));

        // a restore that did not succeed forgets the member
        shadowOf(intro).receiveResult(google, Activity.RESULT_CANCELED, null);
        assertFalse(prefs().contains("barcodeNo"));
        assertFalse(prefs().contains("app_auth_key"));

        // Calls the selection callback directly with index 1 and the name "Twitter", skipping the
        // dialog; this opens a RestoreSNSFragment screen for a result.
        intro.onItemSelected(1, 1, "Twitter");
        Intent twitter = shadowOf(intro).getNextStartedActivityForResult().intent;
        assertEquals(RestoreSNSFragment.class, twitter.getSerializableExtra("fragmentClass"));
        // result 410: restored, on to the agreement
        shadowOf(intro).receiveResult(twitter, 410, null);
        assertEquals(AgreementActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        // After result 410 the introduction finishes, so back does not lead to it.
        assertTrue(intro.isFinishing());
    }

    @Test
    public void anAgreedMemberGoesToTheMainScreenWithThePushTarget() {
        // An agreed member with required version 1.0.0 is expected to go straight to the main
        // screen with the flag left false.
        agreedMember();
        server.setData("generalList", generalList("1.0.0", ""));
        // The push target "1-2" on the launch intent must be passed on unchanged to MainActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("target", "1-2");
        Activity splash = start(SplashActivity.class, intent);
        Intent next = next(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1-2", next.getStringExtra("target"));
        assertFalse(MujiApplication.instance.isInitialized);
    }

    @Test
    public void aRequiredVersionAboveTheAppsMarksTheUpdateAndBelowDoesNot() {
        agreedMember();
        server.setData("generalList", generalList("1.0.1", ""));
        // Launches twice in one test; the second launch reads the new server data, and the flag
        // must be reset when the required version is lower.
        launch();
        assertTrue(MujiApplication.instance.isInitialized);

        server.setData("generalList", generalList("0.9.9", ""));
        launch();
        assertFalse(MujiApplication.instance.isInitialized);
    }

    @Test
    public void versionsAreComparedNumberByNumberWithABuildTagIgnored() {
        agreedMember();
        // Overrides the installed versionName. Compared number by number, 1 equals 1 and 9 is less
        // than 10, so 1.9.0 is below 1.10.0 and the flag must be set; a plain string comparison
        // would put "1.9" after "1.10". The "-beta" tag must be ignored.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9.0-beta";
        server.setData("generalList", generalList("1.10.0", ""));
        launch();
        assertTrue(MujiApplication.instance.isInitialized);
    }

    @Test
    public void withoutNetworkTheSplashStillMovesOn() {
        // With the stub stopped, the general list call fails. The splash must still move on, here
        // to the introduction because no member is stored.
        server.stop();
        Activity splash = launch();
        assertEquals(IntroductionActivity.class.getName(),
                next(splash).getComponent().getClassName());
    }

    @Test
    public void maintenanceShowsTheMessageLinkAndMemberBarcode() {
        agreedMember();
        // The maintenance flag makes the splash go to MaintenanceActivity, which shows option1 as
        // the message and option2 as the link text.
        server.setData("maintenance", "true");
        server.setData("generalList", generalList("1.0.0", "{base}/info/maintenance"));
        Activity splash = launch();
        waitForStart(splash);
        Activity maintenance = startNext(splash);
        assertTrue(maintenance instanceof MaintenanceActivity);
        assertEquals("Back at six.", ((TextView) maintenance.findViewById(R.id.maintenance_message_text)).getText().toString());
        // The member's barcode number is shown split into groups of four digits, and a barcode
        // image must be drawn.
        assertEquals("2000 0000 0001 7", ((TextView) maintenance.findViewById(R.id.maintenance_barcode_number)).getText().toString());
        assertNotNull(((ImageView) maintenance.findViewById(R.id.maintenance_barcode_image)).getDrawable());

        TextView link = maintenance.findViewById(R.id.maintenance_link_learn_more);
        assertEquals("Learn more", link.getText().toString());
        link.performClick();
        Intent web = shadowOf(maintenance).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The {base} placeholder in option3 must come out as the stub's base URL; the page opens
        // in WebViewActivity with DisableAutoLoginWebViewFragment.
        assertEquals(server.baseUrl() + "info/maintenance", web.getStringExtra("WEB_VIEW_URL"));
        assertEquals(DisableAutoLoginWebViewFragment.class, web.getSerializableExtra("fragmentClass"));

        // Back on the maintenance screen finishes it.
        maintenance.onBackPressed();
        assertTrue(maintenance.isFinishing());
    }

    @Test
    public void theLegacyPinIsExchangedForAnAuthKeyAndAFailureRetriesOnDismiss() {
        // Stored state with a barcode PIN but no app_auth_key, which makes the splash exchange the
        // PIN first.
        prefs().edit().putBoolean("isAgree", true).putString("barcodeNo", MEMBER).putString("barcodePin", "9999").commit();
        FragmentActivity splash = (FragmentActivity) launch();
        // The stored PIN is sent as nowBarcodePin.
        assertEquals("9999", server.requests("checkBarcodePin").get(0).params.get("nowBarcodePin"));
        DialogFragment error = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("CheckBarcodePinErrorDialog");
        assertNotNull(error);
        // While the exchange has failed, the general list is not requested, so startup is held at
        // the error dialog.
        assertEquals(0, server.requests("getGeneralList").size());

        // The PIN is changed before the dialog's positive button is pressed, so the retry sends a
        // value the stub accepts.
        prefs().edit().putString("barcodePin", "1234").commit();
        ((AlertDialog) error.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The key the stub returns is stored as app_auth_key, after exactly two checkBarcodePin
        // calls.
        waitFor(() -> !prefs().getString("app_auth_key", "").isEmpty());
        assertEquals(MEMBER_SALT, prefs().getString("app_auth_key", ""));
        assertEquals(2, server.requests("checkBarcodePin").size());
        // Once the exchange succeeds, the splash must carry on to the main screen.
        settle();
        assertEquals(MainActivity.class.getName(),
                next(splash).getComponent().getClassName());
    }

    @Test
    public void aSplashRestoredWhileThePinErrorShowsStartsAfresh() {
        prefs().edit().putBoolean("isAgree", true).putString("barcodeNo", MEMBER).putString("barcodePin", "9999").commit();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The first splash fails the PIN check and shows its error dialog.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        settle();
        Bundle saved = new Bundle();
        // Pause, save and stop, as when the app goes to the background.
        splash.pause().saveInstanceState(saved).stop();
        // The state comes back from a parcel, as after the process was killed
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        // The class loader lets the bundle unparcel the app's own classes. Two checkBarcodePin
        // calls mean the restored splash sends the check again instead of only showing the saved
        // dialog.
        Robolectric.buildActivity(SplashActivity.class, intent).setup(parcel.readBundle(getClass().getClassLoader()));
        settle();
        assertEquals(2, server.requests("checkBarcodePin").size());
    }

    @Test
    public void theSplashsServicesKeepTheGeneralListAndTheMultipleChoiceProducts() {
        agreedMember();
        launch();
        java.util.Map<String, Intent> started = new java.util.HashMap<>();
        // Drains the started-service queue into a map keyed by class name; a later intent for the
        // same service replaces an earlier one.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.put(i.getComponent().getClassName(), i);
        }
        assertTrue(started.containsKey(MujiFcmRegistrationIntentService.class.getName()));

        // the system's part: run the two started services
        server.clearRequests();
        Robolectric.buildService(GeneralListService.class, started.get(GeneralListService.class.getName()))
                .create().startCommand(0, 1);
        Robolectric.buildService(MultipleChoiceProductService.class,
                started.get(MultipleChoiceProductService.class.getName())).create().startCommand(0, 2);
        // Each service writes its last-fetch preference when done, which marks the end of both
        // fetches.
        waitFor(() -> prefs().contains("last_date_get_general_list")
                && prefs().contains("last_date_get_multiple_choice_product"));

        assertEquals(1, server.requests("getGeneralList").size());
        // Expects two cached general-list items, one request for them, and a non-empty cached file
        // for the products URL.
        assertEquals(2, new GeneralListRequest(app, null).loadCachedItems().size());
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("/multipleChoiceProducts.json")));
        String url = app.getString(R.string.url_corporate_domain) + "data/multipleChoiceProducts/multipleChoiceProducts.json";
        assertTrue(new java.io.File(CacheManager.getCachedPath(app, url, CacheManager.CacheType.API)).length() > 0);
    }
}
