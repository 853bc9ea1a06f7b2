/*
 * Drives the account restore routes end to end against the test backend: Google, LINE, the member
 * number and PIN web page, the card with a birth date, mail and password, Facebook and Apple. Each
 * test opens the screen the way the app does, either through the side menu's restore hub or
 * directly as a ModalActivity holding a restore fragment. It then plays the result the provider
 * would hand back and reads the restoreAccount request, the stored preferences and the dialog
 * text. Activity results are passed up by hand with receiveResult, from login to hub to main
 * screen. Error codes are forced through the backend's errors data, and two tests destroy the
 * screen while a delayed reply is still pending.
 */
package net.velnebex.passport.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import net.velnebex.passport.android.AppleLoginActivity;
import net.velnebex.passport.android.FaceBookLoginActivity;
import net.velnebex.passport.android.GoogleLoginActivity;
import net.velnebex.passport.android.LineLoginActivity;
import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.other.RestoreCardFragment;
import net.velnebex.passport.android.fragment.other.RestoreIDFragment;
import net.velnebex.passport.android.fragment.other.RestoreMailFragment;
import net.velnebex.passport.android.fragment.other.RestoreSNSFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AccountRestoreTest extends AccountTestCase {

    /**
     * Member number and auth salt that a successful restore is expected to store; the delayed card
     * test also puts this same pair into its injected reply.
     */
    private static final String SAM = "2000000000024";
    private static final String SAM_SALT = "9e8d7c6b5a493827";

    /**
     * Taps the restore entry in the drawer, then the button with the same id inside the modal it
     * opens, which reaches the restore choice screen (RestoreIDFragment).
     */
    private ModalActivity restoreHub(MainActivity main) {
        ModalActivity modal = menu(main, R.id.restore_account_button);
        click(modal, R.id.restore_account_button);
        return modal;
    }

    /**
     * Checks what a successful restore leaves behind: the new member number and auth key in
     * preferences, and the check-in shop list removed.
     */
    private void assertRestoredAsSam() {
        assertEquals(SAM, prefs().getString("barcodeNo", null));
        assertEquals(SAM_SALT, prefs().getString("app_auth_key", null));
        assertFalse(prefs().contains("checkinShops"));
        // The device token goes out once the advertising ID's own thread has answered
        waitFor(() -> !server.requests("updateAccount").isEmpty());
    }

    @Test
    public void restoreWithGoogleStoresTheMembersKeysAndReturns410ToTheMainScreen() throws Exception {
        // Seeds a check-in entry so that the restore's removal of it can be observed.
        prefs().edit().putString("checkinShops", "000101").commit();
        MainActivity main = main();
        ModalActivity hub = restoreHub(main);
        assertTrue(screen(hub) instanceof RestoreIDFragment);
        click(hub, R.id.google_restore_button);
        // The hub starts the Google login for a result with processing type 2; the error test
        // opens the login directly with this same value.
        Intent loginIntent = shadowOf(hub).getNextStartedActivity();
        assertEquals(2, loginIntent.getIntExtra("googleProcessingType", 0));
        GoogleLoginActivity login = start(GoogleLoginActivity.class, loginIntent);
        signInWithGoogle(login, googleResult("google-token-sam"));
        assertEquals("google", last("restoreAccount").get("idType"));
        assertRestoredAsSam();
        assertTrue(dialogText(login).contains(app.getString(R.string.restore_success)));
        // The success dialog's positive button finishes the login with result 410, and the rest of
        // the test carries that code up the chain.
        press(login, AlertDialog.BUTTON_POSITIVE);
        assertEquals(410, resultCode(login));

        // The hub, given the login's 410, must set the same code and finish. The main screen,
        // given the hub's result, then fetches account info for the restored member number.
        shadowOf(hub).receiveResult(loginIntent, 410, shadowOf(login).getResultIntent());
        settle();
        assertEquals(410, resultCode(hub));
        assertTrue(hub.isFinishing());
        shadowOf(main).receiveResult(hub.getIntent(), 410, shadowOf(hub).getResultIntent());
        settle();
        assertEquals(SAM, last("getAccountInfo").get("barcodeNo"));
    }

    @Test
    public void restoreErrorsOfGoogleAreToldApart() throws Exception {
        agreedMember();
        GoogleLoginActivity login = start(GoogleLoginActivity.class, new Intent(app, GoogleLoginActivity.class).putExtra("googleProcessingType", 2));
        // A token the backend does not know is answered with 201, which shows the ID/PIN failure
        // text.
        signInWithGoogle(login, googleResult("google-token-nobody"));
        assertTrue(dialogText(login).contains(app.getString(R.string.restore_failed_id_pin_201_error)));
        press(login, AlertDialog.BUTTON_POSITIVE);
        // Forces the next restoreAccount reply to 202 to check that it maps to its own message.
        // The stored member number must still be the agreed member's after both failures.
        server.setData("errors", "{\"restoreAccount\": 202}");
        signInWithGoogle(login, googleResult("google-token-sam"));
        assertTrue(dialogText(login).contains(app.getString(R.string.restore_invalid_id_error_description)));
        assertEquals(MEMBER, prefs().getString("barcodeNo", null));
    }

    /**
     * The intent the LINE SDK returns on success, carrying only a profile with the given user id.
     */
    private static Intent lineResult(String userId) {
        return LineLoginApi.putLoginResult(new Intent(), new LineLoginResult(LineApiResponseCode.SUCCESS,
                new LineProfile(userId, "Sam", null), null));
    }

    /** The LINE login activity started for a result, answered by the LINE app as given. */
    private Intent lineLogin(Activity from, Intent lineAnswer) {
        // Two hops: the screen starts LineLoginActivity, which in turn starts the SDK activity.
        // The answer is given to LineLoginActivity, and its result is then handed back to the
        // screen.
        Intent loginIntent = shadowOf(from).getNextStartedActivity();
        assertEquals(LineLoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        LineLoginActivity line = start(LineLoginActivity.class, loginIntent);
        Intent sdk = shadowOf(line).getNextStartedActivity();
        shadowOf(line).receiveResult(sdk, Activity.RESULT_OK, lineAnswer);
        settle();
        shadowOf(from).receiveResult(loginIntent, resultCode(line), shadowOf(line).getResultIntent());
        settle();
        return loginIntent;
    }

    @Test
    public void restoreWithLineSendsTheHashedUserIdAndTellsAnUnknownAccount() {
        // With restoreLine set, RestoreIDFragment starts the LINE login by itself, so no button
        // tap is needed.
        Bundle args = new Bundle();
        args.putBoolean("restoreLine", true);
        ModalActivity hub = modal(RestoreIDFragment.class, args);
        lineLogin(hub, lineResult("U0123456789abcdef"));
        // A login that yields only the user id is sent with idType L2.
        assertEquals("L2", last("restoreAccount").get("idType"));
        assertRestoredAsSam();
        assertTrue(dialogText(hub).contains(app.getString(R.string.restore_success)));

        ModalActivity again = modal(RestoreIDFragment.class, args);
        // An id the backend does not know gets the LINE account failure text rather than a generic
        // one.
        lineLogin(again, lineResult("U-unknown"));
        assertTrue(dialogText(again).contains(app.getString(R.string.restore_failed_line_account_error_description)));

        // With the older LINE id (mid) that a restoring LINE login returns, 201 to 203 retry with it.
        ModalActivity retry = modal(RestoreIDFragment.class, args);
        // Here the login's result is faked directly with both userId and mid, skipping
        // LineLoginActivity. The unknown userId is refused, and the app sends the mid as
        // oldBarcodeNo with idType L.
        Intent login = shadowOf(retry).getNextStartedActivity();
        shadowOf(retry).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("userId", "U-unknown").putExtra("mid", "U0123456789abcdef"));
        settle();
        assertEquals("L", last("restoreAccount").get("idType"));
        assertEquals("U0123456789abcdef", last("restoreAccount").get("oldBarcodeNo"));
        assertTrue(dialogText(retry).contains(app.getString(R.string.restore_success)));
    }

    @Test
    public void restoreWithMemberNumberAndPinThroughTheWebPage() {
        MainActivity main = main();
        ModalActivity hub = restoreHub(main);
        // This button opens RestoreSNSFragment, whose web view loads the restore page with the
        // current member number in a barcode_no header.
        click(hub, R.id.twitter_restore_button);
        assertTrue(screen(hub) instanceof RestoreSNSFragment);
        WebView web = findWebView(hub.findViewById(R.id.content));
        assertEquals(app.getString(R.string.url_restore_sns), shadowOf(web).getLastLoadedUrl());
        assertEquals(MEMBER, shadowOf(web).getLastAdditionalHttpHeaders().get("barcode_no"));
        // Plays the page's callback; the app intercepts the custom-scheme URL and restores with
        // the number and PIN from its query, sent with idType A.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mujipassport://?barcodeNo=" + SAM + "&barcodePin=4321");
        settle();
        assertEquals("A", last("restoreAccount").get("idType"));
        assertRestoredAsSam();
        assertTrue(dialogText(hub).contains(app.getString(R.string.restore_success)));
        press(hub, AlertDialog.BUTTON_POSITIVE);
        assertEquals(410, resultCode(hub));
    }

    @Test
    public void restoreWithCardNeedsTwelveCharactersAndTellsTheErrors() {
        ModalActivity modal = modal(RestoreCardFragment.class, null);
        ((RestoreCardFragment) screen(modal)).onDateSet(null, 1992, 7, 17);
        EditText card = modal.findViewById(R.id.restore_muji_card_id_edit);
        // Eleven characters leave the button disabled; the twelve typed next enable it.
        card.setText("40001234123");
        assertFalse(modal.findViewById(R.id.restore_muji_card_button).isEnabled());
        card.setText("400012341299");
        // The backend's default answer rejects this card and gives the card failure text. Forcing
        // 205 afterwards gives the related-card text instead.
        click(modal, R.id.restore_muji_card_button);
        assertEquals("C", last("restoreAccount").get("idType"));
        assertTrue(dialogText(modal).contains(app.getString(R.string.restore_failed_card_error_description)));
        press(modal, AlertDialog.BUTTON_POSITIVE);
        server.setData("errors", "{\"restoreAccount\": 205}");
        click(modal, R.id.restore_muji_card_button);
        assertTrue(dialogText(modal).contains(app.getString(R.string.restore_relation_card_error_description)));
    }

    @Test
    public void aCallbackWithAnEmptyMemberNumberTellsTheRestoreError() {
        ModalActivity hub = restoreHub(main());
        click(hub, R.id.twitter_restore_button);
        WebView web = findWebView(hub.findViewById(R.id.content));
        // An empty barcodeNo is refused in the app: the generic restore error is shown and no
        // restoreAccount request is sent.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mujipassport://?barcodeNo=&barcodePin=4321");
        settle();
        assertTrue(dialogText(hub).contains(app.getString(R.string.restore_error_description)));
        assertTrue(server.requests("restoreAccount").isEmpty());
    }

    @Test
    public void restoreWithCardKeepsTheButtonDisabledUntilTheReply() {
        ModalActivity modal = modal(RestoreCardFragment.class, null);
        ((RestoreCardFragment) screen(modal)).onDateSet(null, 1992, 7, 17);
        ((EditText) modal.findViewById(R.id.restore_muji_card_id_edit)).setText("400012341299");
        View button = modal.findViewById(R.id.restore_muji_card_button);
        // No settle after the tap, so the state before the reply can be seen. The button stays
        // disabled while the request is outstanding, exactly one request goes out, and the button
        // is enabled again once the failure reply arrives.
        button.performClick();
        assertFalse(button.isEnabled());
        settle();
        assertEquals(1, server.requests("restoreAccount").size());
        assertTrue(dialogText(modal).contains(app.getString(R.string.restore_failed_card_error_description)));
        assertTrue(button.isEnabled());
    }

    @Test
    public void restoreWithEmailAndPasswordAndTheForgottenPasswordPage() {
        ModalActivity modal = modal(RestoreMailFragment.class, null);
        ((EditText) modal.findViewById(R.id.settingsRestoreMailInput)).setText("sam@example.com");
        ((EditText) modal.findViewById(R.id.settingsRestorePasswordInput)).setText("blue river");
        click(modal, R.id.restoreButton);
        // Mail and password restore is sent with idType N.
        assertEquals("N", last("restoreAccount").get("idType"));
        assertRestoredAsSam();
        assertTrue(dialogText(modal).contains(app.getString(R.string.restore_success)));
        press(modal, AlertDialog.BUTTON_POSITIVE);

        // The forgotten-password link asks for confirmation first. Only after the positive button
        // does it open the request page with ACTION_VIEW.
        click(modal, R.id.forgetPassword);
        press(modal, AlertDialog.BUTTON_POSITIVE);
        Intent browser = shadowOf(modal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.shop.example/store/cust/password/request", browser.getDataString());
    }

    @Test
    public void leavingTheMailRestoreBeforeItsReplyKeepsTheMemberAndDoesNotCrash() {
        agreedMember();
        // Delays the restoreAccount reply by 2000 ms so the screen can be torn down while the
        // request is in flight.
        server.setData("errors", "{\"restoreAccount\": {\"delayMs\": 2000}}");
        ActivityController<ModalActivity> page = Robolectric.buildActivity(ModalActivity.class,
                new Intent(app, ModalActivity.class).putExtra("fragmentClass", RestoreMailFragment.class)).setup();
        settle();
        ((EditText) page.get().findViewById(R.id.settingsRestoreMailInput)).setText("sam@example.com");
        ((EditText) page.get().findViewById(R.id.settingsRestorePasswordInput)).setText("blue river");
        page.get().findViewById(R.id.restoreButton).performClick();
        // Destroys the screen before the reply arrives. The settle that follows lets the delayed
        // reply land; it must not crash on the gone screen or replace the stored member number.
        page.pause().stop().destroy();
        settle();
        assertEquals(MEMBER, prefs().getString("barcodeNo", null));
    }

    @Test
    public void leavingTheCardRestoreBeforeItsReplyKeepsTheMemberAndDoesNotCrash() {
        agreedMember();
        // Here the delayed reply is a success carrying the restored number and salt. This shows
        // that even a successful reply arriving after the screen is destroyed leaves the agreed
        // member stored.
        server.setData("errors", "{\"restoreAccount\": {\"resultCode\": 0, \"errorMessage\": null, \"barcodeNo\": \""
                + SAM + "\", \"app_auth_salt\": \"" + SAM_SALT + "\", \"delayMs\": 2000}}");
        ActivityController<ModalActivity> page = Robolectric.buildActivity(ModalActivity.class,
                new Intent(app, ModalActivity.class).putExtra("fragmentClass", RestoreCardFragment.class)).setup();
        settle();
        ((RestoreCardFragment) screen(page.get())).onDateSet(null, 1992, 7, 17);
        ((EditText) page.get().findViewById(R.id.restore_muji_card_id_edit)).setText("400012341299");
        page.get().findViewById(R.id.restore_muji_card_button).performClick();
        page.pause().stop().destroy();
        settle();
        assertEquals(MEMBER, prefs().getString("barcodeNo", null));
    }

    @Test
    public void restoreWithFacebookAndWithApple() throws Exception {
        agreedMember();
        FaceBookLoginActivity facebook = start(FaceBookLoginActivity.class,
                new Intent(app, FaceBookLoginActivity.class).putExtra("faceBookProcessingType", 2));
        signInWithFacebook(facebook, facebookResult("10001"));
        // Exactly one request shows the login result is handled once. Facebook restore sends
        // restoreType and restoreId rather than idType.
        assertEquals(1, server.requests("restoreAccount").size());
        assertEquals("FACEBOOK", last("restoreAccount").get("restoreType"));
        assertEquals("10001", last("restoreAccount").get("restoreId"));
        assertRestoredAsSam();
        assertTrue(dialogText(facebook).contains(app.getString(R.string.restore_success)));

        // Puts back the member that the Facebook restore replaced, because appleSignIn checks that
        // the Apple state begins with the stored member number.
        agreedMember();
        AppleLoginActivity apple = start(AppleLoginActivity.class,
                new Intent(app, AppleLoginActivity.class).putExtra("appleProcessingType", 2));
        appleSignIn(apple, "apple-token-sam");
        assertEquals("apple", last("restoreAccount").get("idType"));
        // The Apple id token goes out as oldBarcodeNo with idType apple.
        assertEquals("apple-token-sam", last("restoreAccount").get("oldBarcodeNo"));
        assertRestoredAsSam();
        // Dismisses the success dialog so that the dialog found next is the error one from the
        // second sign-in.
        dialog(apple).dismiss();
        server.setData("errors", "{\"restoreAccount\": 205}");
        appleSignIn(apple, "apple-token-sam");
        assertTrue(dialogText(apple).contains(app.getString(R.string.restore_failed_apple_error_205)));
    }
}
