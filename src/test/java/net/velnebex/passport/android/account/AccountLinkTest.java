package net.velnebex.passport.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;

import net.velnebex.passport.android.AppleLoginActivity;
import net.velnebex.passport.android.FaceBookLoginActivity;
import net.velnebex.passport.android.GoogleLoginActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.other.LoginFragment;
import net.velnebex.passport.android.view.fragment.facebook.FaceBookLinkFragment;
import net.velnebex.passport.android.view.fragment.facebook.FaceBookRestoreFragment;
import app.hamburger.listeners.RestoreMujiCardClickListener;

import net.velnebex.passport.android.view.fragment.hamburger.AccountRecoveryFragment;
import net.velnebex.passport.android.view.fragment.hamburger.RecoverySettingsFragment;
import net.velnebex.passport.android.view.fragment.hamburger.RestoreSettingMujiCardFragment;

import org.junit.Test;

public class AccountLinkTest extends AccountTestCase {

    private ModalActivity recoverySettings() {
        ModalActivity modal = menu(main(), R.id.restore_account_button);
        click(modal, R.id.account_recovery_settings_button);
        return modal;
    }

    private static String label(Activity a, int id) {
        return ((Button) a.findViewById(id)).getText().toString();
    }

    /** Plays Google Sign-In: the result the sign-in page hands back, with an account or a status. */
    static Intent googleResult(String idToken) throws Exception {
        Intent data = new Intent();
        if (idToken != null) {
            data.putExtra("googleSignInAccount", GoogleSignInAccount.zaa("{\"id\":\"g1\",\"tokenId\":\"" + idToken
                    + "\",\"expirationTime\":" + (System.currentTimeMillis() / 1000 + 3600)
                    + ",\"obfuscatedIdentifier\":\"g1\",\"grantedScopes\":[]}"));
        } else {
            data.putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        }
        return data;
    }

    /** Taps the Google sign-in button of a login activity and answers for Google. */
    Intent signInWithGoogle(FragmentActivity login, Intent result) {
        ((android.view.ViewGroup) login.findViewById(R.id.login_button)).getChildAt(0).performClick();
        settle();
        Intent signIn = shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(signIn, result.hasExtra("googleSignInAccount") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        settle();
        return signIn;
    }

    @Test
    public void restoreSettingsShowTheLinksAndAButtonStartsItsSignIn() {
        member("googleId", "google-token-alex");
        ModalActivity modal = recoverySettings();
        assertEquals("Unlink", label(modal, R.id.google_account_button));
        assertEquals("Link", label(modal, R.id.apple_login_button));
        assertEquals("Link", label(modal, R.id.twitter_account_button));

        click(modal, R.id.apple_login_button);
        Intent apple = shadowOf(modal).getNextStartedActivity();
        assertEquals(AppleLoginActivity.class.getName(), apple.getComponent().getClassName());
        assertEquals(1, apple.getIntExtra("appleProcessingType", 0));

        click(modal, R.id.twitter_account_button);
        assertTrue(screen(modal) instanceof LoginFragment);
        assertEquals(2, screen(modal).getArguments().getInt("login_type"));
    }

    @Test
    public void unlinkAsksThenSendsTheUnlinkAndResetsTheButton() {
        member("googleId", "google-token-alex");
        ModalActivity modal = recoverySettings();
        click(modal, R.id.google_account_button);
        assertTrue(dialogText(modal).contains(app.getString(R.string.recovery_settings_unlink_description)));
        press(modal, AlertDialog.BUTTON_POSITIVE);
        assertEquals("google", last("unlinkSns").get("SNS"));
        assertEquals("google-token-alex", last("unlinkSns").get("userId"));
        assertEquals("Link", label(modal, R.id.google_account_button));
    }

    @Test
    public void aRefusedUnlinkAlerts() {
        member("facebookId", "10009");
        server.setData("errors", "{\"unlinkSns\": 500}");
        ModalActivity modal = recoverySettings();
        click(modal, R.id.face_book_account_button);
        press(modal, AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialogText(modal).contains(app.getString(R.string.recovery_settings_unlink_error_message)));
        assertEquals("Unlink", label(modal, R.id.face_book_account_button));
    }

    private GoogleLoginActivity googleLink() {
        agreedMember();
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
        press(login, AlertDialog.BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
    }

    @Test
    public void googleLinkOfATakenAccountOffersHelpAndACancelledSignInSendsNothing() throws Exception {
        GoogleLoginActivity login = googleLink();
        signInWithGoogle(login, googleResult(null));
        assertTrue(server.requests("linkSns").isEmpty());

        signInWithGoogle(login, googleResult("google-token-sam"));
        assertTrue(dialogText(login).contains(app.getString(R.string.settings_connect_already)));
    }

    @Test
    public void appleLinkOpensTheSignInPageAndLinksTheTokenOfItsCallback() {
        agreedMember();
        AppleLoginActivity login = start(AppleLoginActivity.class, new Intent(app, AppleLoginActivity.class).putExtra("appleProcessingType", 1));
        View button = login.findViewById(R.id.login_button);
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        settle();
        Intent pageIntent = shadowOf(login).getNextStartedActivity();
        String url = pageIntent.getStringExtra("WEB_VIEW_URL");
        String state = prefs().getString("appleState", "");
        assertTrue(url, url.startsWith(app.getString(R.string.third_party_web_url_apple_sign_in) + "?"));
        assertTrue(url, url.contains("client_id=net.velnebex.passport.signin") && url.contains(state));
        assertTrue(state.startsWith(MEMBER) && state.length() == MEMBER.length() + 16);

        Activity page = start(net.velnebex.passport.android.view.activity.WebViewActivity.class, pageIntent);
        WebView web = findWebView(page.getWindow().getDecorView());
        callback(web, "mujipassport://signInWithApple?id_token=apple-token-alex&state=" + state);
        settle();
        assertEquals(1004, shadowOf(page).getResultCode());
        shadowOf(login).receiveResult(pageIntent, 1004, shadowOf(page).getResultIntent());
        settle();
        assertEquals("apple", last("linkSns").get("SNS"));
        assertEquals("apple-token-alex", last("linkSns").get("userId"));
        assertTrue(dialogText(login).contains(app.getString(R.string.recovery_settings_success)));
    }

    /** Plays Facebook Login: the result its login activity hands back, a token for the user or a cancel. */
    static Intent facebookResult(String userId) throws Exception {
        Class<?> requestType = Class.forName("com.facebook.login.LoginClient$Request");
        java.lang.reflect.Constructor<?> newRequest = requestType.getDeclaredConstructor(com.facebook.login.LoginBehavior.class,
                java.util.Set.class, com.facebook.login.DefaultAudience.class, String.class, String.class, String.class);
        newRequest.setAccessible(true);
        Object request = newRequest.newInstance(com.facebook.login.LoginBehavior.NATIVE_WITH_FALLBACK,
                new java.util.HashSet<>(java.util.Arrays.asList("email")), com.facebook.login.DefaultAudience.FRIENDS,
                "rerequest", "1234567890123456", "auth-1");
        Class<?> resultType = Class.forName("com.facebook.login.LoginClient$Result");
        Object result;
        if (userId != null) {
            com.facebook.AccessToken token = new com.facebook.AccessToken("fb-access", "1234567890123456", userId,
                    java.util.Arrays.asList("email"), null, null, com.facebook.AccessTokenSource.WEB_VIEW,
                    new java.util.Date(System.currentTimeMillis() + 3_600_000), new java.util.Date(), null);
            java.lang.reflect.Method create = resultType.getDeclaredMethod("createTokenResult", requestType, com.facebook.AccessToken.class);
            create.setAccessible(true);
            result = create.invoke(null, request, token);
        } else {
            java.lang.reflect.Method create = resultType.getDeclaredMethod("createCancelResult", requestType, String.class);
            create.setAccessible(true);
            result = create.invoke(null, request, "cancelled");
        }
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (android.os.Parcelable) result);
    }

    /** Taps the Facebook login button and answers for Facebook. */
    void signInWithFacebook(FragmentActivity login, Intent result) {
        click(login, R.id.login_button);
        // The login activity's answer goes to the callback manager the app logged in with (the
        // LoginButton starts a second login of its own, whose answer the app doesn't read).
        assertEquals("com.facebook.FacebookActivity", shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        shadowOf(login).clearNextStartedActivities();
        Object fragment = login.getSupportFragmentManager().findFragmentById(R.id.content);
        com.facebook.CallbackManager callbacks = fragment instanceof FaceBookLinkFragment
                ? ((FaceBookLinkFragment) fragment).callbackManager : ((FaceBookRestoreFragment) fragment).callbackManager;
        callbacks.onActivityResult(com.facebook.internal.CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                Activity.RESULT_OK, result);
        settle();
        settle();
    }

    private FaceBookLoginActivity facebook(int type) {
        agreedMember();
        return start(FaceBookLoginActivity.class, new Intent(app, FaceBookLoginActivity.class).putExtra("faceBookProcessingType", type));
    }

    @Test
    public void facebookLinkSendsTheUserIdAndCloses() throws Exception {
        FaceBookLoginActivity login = facebook(1);
        signInWithFacebook(login, facebookResult("20002"));
        assertEquals("facebook", last("linkSns").get("SNS"));
        assertEquals("20002", last("linkSns").get("userId"));
        assertEquals("1234567890123456", last("linkSns").get("appId"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void facebookLinkOfATakenAccountOffersHelp() throws Exception {
        FaceBookLoginActivity login = facebook(1);
        signInWithFacebook(login, facebookResult("10001"));
        assertTrue(dialogText(login).contains(app.getString(R.string.settings_connect_already)));
        press(login, AlertDialog.BUTTON_POSITIVE);
        assertEquals(net.velnebex.passport.android.view.activity.WebViewActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void webLoginPageGetsTheMembersKeysAndItsCallbacksAnswer() {
        ModalActivity modal = recoverySettings();
        click(modal, R.id.twitter_account_button);
        WebView web = findWebView(modal.findViewById(R.id.content));
        assertEquals(app.getString(R.string.url_login_sns), shadowOf(web).getLastLoadedUrl());
        java.util.Map<String, String> sent = shadowOf(web).getLastAdditionalHttpHeaders();
        assertEquals(MEMBER, sent.get("barcode_no"));
        assertFalse(sent.get("app_auth_key").isEmpty());

        callback(web, "mujipassport://?linked_already=sns");
        settle();
        assertTrue(dialog(modal) instanceof net.velnebex.passport.android.dialog.SnsConnectAlreadyDialogFragment);
        dialog(modal).dismiss();
        int reads = server.requests("getAccountInfo").size();
        callback(web, "mujipassport://?login_done=sns");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(7));
        settle();
        assertTrue(screen(modal) instanceof net.velnebex.passport.android.view.fragment.hamburger.RecoverySettingsFragment);
        assertTrue(server.requests("getAccountInfo").size() > reads);
    }

    @Test
    public void cardLinkNeedsTwelveCharactersAndABirthDateAndKeepsTheLastFourDigits() {
        ModalActivity modal = recoverySettings();
        new RestoreMujiCardClickListener((RecoverySettingsFragment) screen(modal)).onClick(null);
        settle();
        RestoreSettingMujiCardFragment form = (RestoreSettingMujiCardFragment) screen(modal);
        form.onDateSet(null, 1992, 7, 17);
        ((android.widget.EditText) modal.findViewById(R.id.setting_muji_card_id_edit)).setText("40001234123");
        assertFalse(modal.findViewById(R.id.setting_muji_card_button).isEnabled());
        ((android.widget.EditText) modal.findViewById(R.id.setting_muji_card_id_edit)).setText("400012341299");
        assertTrue(modal.findViewById(R.id.setting_muji_card_button).isEnabled());
        click(modal, R.id.setting_muji_card_button);
        assertEquals("400012341299", last("linkMujiCard").get("creditCardNo"));
        assertEquals("19920817", last("linkMujiCard").get("creditCardPin"));
        assertEquals("1299", new app.api.AccountApi(app).loadCachedAccount().creditCardNo);
        assertTrue(dialogText(modal).contains(app.getString(R.string.recovery_settings_success)));
    }

    /** A callback URL that the page gives the app's WebViewClient. */
    static boolean callback(WebView web, String url) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        });
    }

    static WebView findWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }
}
