/*
 * Tests linking and unlinking sign-in providers and a card on the recovery settings screen shown
 * in a ModalActivity, and in each provider's login activity. The helpers from AccountTestCase seed
 * the member, click views, press dialog buttons, read dialog text and the current screen, and
 * return the parameters of the last request the stub received. recoverySettings opens the screen
 * from the main screen's menu; the tests then press buttons and check request parameters, dialog
 * text and which fragment is showing. The login activities are started with a processing type of
 * 1, and the tests expect them to send linkSns.
 */
package net.velnebex.passport.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;
import java.util.Map;

import app.api.AccountApi;
import app.page.WebUrlUtil;
import app.hamburger.listeners.RestoreMujiCardClickListener;

import net.velnebex.passport.android.AppleLoginActivity;
import net.velnebex.passport.android.FaceBookLoginActivity;
import net.velnebex.passport.android.GoogleLoginActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.dialog.SnsConnectAlreadyDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.other.LoginFragment;
import net.velnebex.passport.android.fragment.web.GeneralWebFragment;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.hamburger.RecoverySettingsFragment;
import net.velnebex.passport.android.view.fragment.hamburger.RestoreSettingMujiCardFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AccountLinkTest extends AccountTestCase {

    /**
     * Opens the restore menu and then recovery settings; the same modal is returned while its
     * content fragment changes.
     */
    private ModalActivity recoverySettings() {
        ModalActivity modal = menu(main(), R.id.restore_account_button);
        click(modal, R.id.account_recovery_settings_button);
        return modal;
    }

    /**
     * Reads a button's label; the cast fails if the id names a view of another type.
     */
    private static String label(Activity a, int id) {
        return ((Button) a.findViewById(id)).getText().toString();
    }

    @Test
    public void restoreSettingsShowTheLinksAndAButtonStartsItsSignIn() {
        // A member with only a Google id must see Unlink for Google and Link for the other
        // providers.
        member("googleId", "google-token-alex");
        ModalActivity modal = recoverySettings();
        assertEquals("Unlink", label(modal, R.id.google_account_button));
        assertEquals("Link", label(modal, R.id.apple_login_button));
        assertEquals("Link", label(modal, R.id.twitter_account_button));

        click(modal, R.id.apple_login_button);
        Intent apple = shadowOf(modal).getNextStartedActivity();
        assertEquals(AppleLoginActivity.class.getName(), apple.getComponent().getClassName());
        // The Apple button starts AppleLoginActivity with appleProcessingType 1.
        assertEquals(1, apple.getIntExtra("appleProcessingType", 0));

        click(modal, R.id.twitter_account_button);
        // The Twitter button replaces the content with a LoginFragment whose login_type is 2
        // instead of starting another activity.
        assertTrue(screen(modal) instanceof LoginFragment);
        assertEquals(2, screen(modal).getArguments().getInt("login_type"));
    }

    @Test
    public void unlinkAsksThenSendsTheUnlinkAndResetsTheButton() {
        member("googleId", "google-token-alex");
        ModalActivity modal = recoverySettings();
        // The confirmation dialog appears first; only its positive button sends unlinkSns, with
        // the provider name and the stored id.
        click(modal, R.id.google_account_button);
        assertTrue(dialogText(modal).contains(app.getString(R.string.recovery_settings_unlink_description)));
        press(modal, AlertDialog.BUTTON_POSITIVE);
        assertEquals("google", last("unlinkSns").get("SNS"));
        assertEquals("google-token-alex", last("unlinkSns").get("userId"));
        // After the unlink succeeds, the button must go back to Link.
        assertEquals("Link", label(modal, R.id.google_account_button));
    }

    @Test
    public void aRefusedUnlinkAlerts() {
        member("facebookId", "10009");
        // The stub answers unlinkSns with HTTP 500; an error alert is shown and the button keeps
        // Unlink.
        server.setData("errors", "{\"unlinkSns\": 500}");
        ModalActivity modal = recoverySettings();
        click(modal, R.id.face_book_account_button);
        press(modal, AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialogText(modal).contains(app.getString(R.string.recovery_settings_unlink_error_message)));
        assertEquals("Unlink", label(modal, R.id.face_book_account_button));
    }

    private GoogleLoginActivity googleLink() {
        agreedMember();
        // An agreed member and googleProcessingType 1 start Google sign-in for linking.
        return start(GoogleLoginActivity.class, new Intent(app, GoogleLoginActivity.class).putExtra("googleProcessingType", 1));
    }

    @Test
    public void googleLinkSendsTheTokenAndShowsSuccess() throws Exception {
        GoogleLoginActivity login = googleLink();
        assertEquals(app.getString(R.string.google_login_link_title), text(login, R.id.actionbar_main_title));
        signInWithGoogle(login, googleResult("google-token-new"));
        assertEquals("google", last("linkSns").get("SNS"));
        assertEquals("google-token-new", last("linkSns").get("userId"));
        assertTrue(dialogText(login).contains(app.getString(R.string.recovery_settings_success)));
        // Pressing OK on the success dialog finishes the login activity.
        press(login, AlertDialog.BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
    }

    @Test
    public void googleLinkGoesOnWhenTheScreenIsRecreatedDuringTheSignIn() throws Exception {
        agreedMember();
        // The controller is kept so the same screen can be recreated during the sign-in.
        ActivityController<GoogleLoginActivity> controller = Robolectric.buildActivity(GoogleLoginActivity.class,
                new Intent(app, GoogleLoginActivity.class).putExtra("googleProcessingType", 1)).setup();
        settle();
        ((ViewGroup) controller.get().findViewById(R.id.login_button)).getChildAt(0).performClick();
        settle();
        // The request code from the first instance is kept and sent to the recreated one, as the
        // system would.
        int requestCode = shadowOf(controller.get()).getNextStartedActivityForResult().requestCode;
        // The phone is turned while Google's sign-in page is open
        controller.recreate();
        settle();
        GoogleLoginActivity login = controller.get();
        // The recreated activity must still handle the result, send linkSns and show success.
        shadowOf(login).callOnActivityResult(requestCode, Activity.RESULT_OK, googleResult("google-token-new"));
        settle();
        assertEquals("google-token-new", last("linkSns").get("userId"));
        assertTrue(dialogText(login).contains(app.getString(R.string.recovery_settings_success)));
    }

    @Test
    public void googleLinkOfATakenAccountOffersHelpAndACancelledSignInSendsNothing() throws Exception {
        GoogleLoginActivity login = googleLink();
        // A result without a token stands for a cancelled sign-in, and no linkSns may be sent.
        signInWithGoogle(login, googleResult(null));
        assertTrue(server.requests("linkSns").isEmpty());

        // Another token is expected to be reported as already linked, and the dialog must say so.
        signInWithGoogle(login, googleResult("google-token-sam"));
        assertTrue(dialogText(login).contains(app.getString(R.string.settings_connect_already)));
    }

    @Test
    public void appleLinkOpensTheSignInPageAndLinksTheTokenOfItsCallback() {
        agreedMember();
        AppleLoginActivity login = start(AppleLoginActivity.class, new Intent(app, AppleLoginActivity.class).putExtra("appleProcessingType", 1));
        // The helper completes the sign-in page's callback with this token; the token must then be
        // sent as userId for "apple".
        appleSignIn(login, "apple-token-alex");
        assertEquals("apple", last("linkSns").get("SNS"));
        assertEquals("apple-token-alex", last("linkSns").get("userId"));
        assertTrue(dialogText(login).contains(app.getString(R.string.recovery_settings_success)));
    }

    private FaceBookLoginActivity facebook(int type) {
        agreedMember();
        // Starts FaceBookLoginActivity for an agreed member with the given processing type.
        return start(FaceBookLoginActivity.class, new Intent(app, FaceBookLoginActivity.class).putExtra("faceBookProcessingType", type));
    }

    @Test
    public void facebookLinkSendsTheUserIdAndCloses() throws Exception {
        FaceBookLoginActivity login = facebook(1);
        signInWithFacebook(login, facebookResult("20002"));
        assertEquals(1, server.requests("linkSns").size());
        assertEquals("facebook", last("linkSns").get("SNS"));
        assertEquals("20002", last("linkSns").get("userId"));
        // The Facebook app id must go with the request, and the activity finishes after linking.
        assertEquals("1234567890123456", last("linkSns").get("appId"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void facebookLinkOfATakenAccountOffersHelp() throws Exception {
        FaceBookLoginActivity login = facebook(1);
        // This user id must give the already-linked dialog, whose positive button opens
        // WebViewActivity.
        signInWithFacebook(login, facebookResult("10001"));
        assertTrue(dialogText(login).contains(app.getString(R.string.settings_connect_already)));
        press(login, AlertDialog.BUTTON_POSITIVE);
        assertEquals(WebViewActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void webLoginPageGetsTheMembersKeysAndItsCallbacksAnswer() {
        ModalActivity modal = recoverySettings();
        click(modal, R.id.twitter_account_button);
        WebView web = findWebView(modal.findViewById(R.id.content));
        // The login page loads with the member's barcode_no and a non-empty app_auth_key sent as
        // extra HTTP headers.
        assertEquals(app.getString(R.string.url_login_sns), shadowOf(web).getLastLoadedUrl());
        Map<String, String> sent = shadowOf(web).getLastAdditionalHttpHeaders();
        assertEquals(MEMBER, sent.get("barcode_no"));
        assertFalse(sent.get("app_auth_key").isEmpty());

        // A linked_already callback must show SnsConnectAlreadyDialogFragment; OK opens the help
        // URL in GeneralWebFragment and leaves recovery settings showing.
        callback(web, "mujipassport://?linked_already=sns");
        settle();
        assertTrue(dialog(modal) instanceof SnsConnectAlreadyDialogFragment);
        press(modal, AlertDialog.BUTTON_POSITIVE);
        Intent help = shadowOf(modal).getNextStartedActivity();
        assertEquals(GeneralWebFragment.class, help.getSerializableExtra("fragmentClass"));
        assertEquals(WebUrlUtil.getShowHelpUrl(app), help.getStringExtra("url"));
        assertTrue(screen(modal) instanceof RecoverySettingsFragment);
        click(modal, R.id.twitter_account_button);
        web = findWebView(modal.findViewById(R.id.content));
        // Counts account reads before the login_done callback so that a new read afterwards can be
        // detected.
        int reads = server.requests("getAccountInfo").size();
        callback(web, "mujipassport://?login_done=sns");
        // Seven seconds of virtual time let a delayed step come due, after which the account is
        // read again and recovery settings return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        settle();
        assertTrue(screen(modal) instanceof RecoverySettingsFragment);
        assertTrue(server.requests("getAccountInfo").size() > reads);
    }

    @Test
    public void leavingTheLoginPageBeforeItsDelayedResultOrAPageErrorDoesNotCrash() {
        ModalActivity modal = recoverySettings();
        click(modal, R.id.twitter_account_button);
        WebView web = findWebView(modal.findViewById(R.id.content));
        // The callback schedules delayed work, and back leaves the page before it runs.
        callback(web, "mujipassport://?login_done=sns");
        modal.onBackPressed();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // A page error after the page was left must also not crash, and recovery settings stay on
        // screen.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "offline", app.getString(R.string.url_login_sns));
        assertTrue(screen(modal) instanceof RecoverySettingsFragment);
    }

    @Test
    public void cardLinkNeedsTwelveCharactersAndABirthDateAndKeepsTheLastFourDigits() {
        ModalActivity modal = recoverySettings();
        // Builds the click listener directly and calls it with a null view to open the card form.
        new RestoreMujiCardClickListener((RecoverySettingsFragment) screen(modal)).onClick(null);
        settle();
        RestoreSettingMujiCardFragment form = (RestoreSettingMujiCardFragment) screen(modal);
        // The month is zero-based as in the date picker, so 1992, 7, 17 becomes "19920817", sent
        // as creditCardPin.
        form.onDateSet(null, 1992, 7, 17);
        ((EditText) modal.findViewById(R.id.setting_muji_card_id_edit)).setText("40001234123");
        // Eleven characters keep the button disabled; twelve enable it.
        assertFalse(modal.findViewById(R.id.setting_muji_card_button).isEnabled());
        ((EditText) modal.findViewById(R.id.setting_muji_card_id_edit)).setText("400012341299");
        assertTrue(modal.findViewById(R.id.setting_muji_card_button).isEnabled());
        click(modal, R.id.setting_muji_card_button);
        assertEquals("400012341299", last("linkMujiCard").get("creditCardNo"));
        assertEquals("19920817", last("linkMujiCard").get("creditCardPin"));
        // Only the last four digits are cached: "400012341299" is stored as "1299".
        assertEquals("1299", new AccountApi(app).loadCachedAccount().creditCardNo);
        assertTrue(dialogText(modal).contains(app.getString(R.string.recovery_settings_success)));
    }

    @Test
    public void aCardLinkConfirmedAfterTheUserWentBackKeepsTheLastFourDigits() {
        ModalActivity modal = recoverySettings();
        new RestoreMujiCardClickListener((RecoverySettingsFragment) screen(modal)).onClick(null);
        settle();
        ((RestoreSettingMujiCardFragment) screen(modal)).onDateSet(null, 1992, 7, 17);
        ((EditText) modal.findViewById(R.id.setting_muji_card_id_edit)).setText("400012341299");
        // The stub holds the linkMujiCard reply for 2000 ms, so the user can leave first.
        server.setData("errors", "{\"linkMujiCard\": {\"delayMs\": 2000}}");
        modal.findViewById(R.id.setting_muji_card_button).performClick();
        // The user goes back before the reply, and the form's exit animation ends
        modal.onBackPressed();
        // One second covers the form's exit; settle then lets the late reply arrive. The last four
        // digits must still be cached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertTrue(screen(modal) instanceof RecoverySettingsFragment);
        assertEquals("1299", new AccountApi(app).loadCachedAccount().creditCardNo);
    }
}
