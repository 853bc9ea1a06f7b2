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
import net.velnebex.passport.android.GoogleLoginActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.other.LoginFragment;
import net.velnebex.passport.android.view.fragment.hamburger.AccountRecoveryFragment;

import org.junit.Test;

public class AccountLinkTest extends AccountTestCase {

    private ModalActivity recoverySettings() {
        ModalActivity modal = modal(AccountRecoveryFragment.class, null);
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
