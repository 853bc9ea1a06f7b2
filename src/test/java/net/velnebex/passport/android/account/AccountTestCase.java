package net.velnebex.passport.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.api.AccountApi;
import app.api.ResponseCallback;

import local.backend.BackendServer;

import net.velnebex.passport.android.BackendTestCase;
import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.activity.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Helpers of the menu and account tests: the drawer, modal screens and dialogs as a user meets them. */
public abstract class AccountTestCase extends BackendTestCase {

    /** The agreed member's main screen, started as the splash starts it. */
    protected MainActivity main() {
        agreedMember();
        return start(MainActivity.class, new Intent(app, MainActivity.class));
    }

    /** A screen opened the way its host opens it: a ModalActivity with the fragment class and arguments. */
    protected ModalActivity modal(Class<? extends Fragment> screen, Bundle args) {
        agreedMember();
        Intent intent = new Intent(app, ModalActivity.class).putExtra("fragmentClass", screen);
        if (args != null) {
            intent.putExtras(args);
        }
        return start(ModalActivity.class, intent);
    }

    /** Changes fields of the example data's first member (the agreed member) before the app asks. */
    protected void member(Object... keysAndValues) {
        try {
            JSONArray members = new JSONObject(backendData()).getJSONArray("members");
            for (int i = 0; i < keysAndValues.length; i += 2) {
                members.getJSONObject(0).put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            server.setData("members", members.toString());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The parameters of the last request that reached an endpoint. */
    protected Map<String, String> last(String endpoint) {
        List<BackendServer.Request> all = server.requests(endpoint);
        assertFalse("no request to " + endpoint, all.isEmpty());
        return all.get(all.size() - 1).params;
    }

    /** The account as the app keeps it once it has run before (loaded and cached). */
    protected void cachedAccount() {
        boolean[] done = {false};
        new AccountApi(app).loadAccount(new ResponseCallback() {
            public void onSuccess(JSONObject result) { done[0] = true; }
            public void onError(int code) { done[0] = true; }
            public void onFailure(String message) { done[0] = true; }
        }, false);
        waitFor(() -> done[0]);
    }

    /** Opens the side menu with the header's menu button, drawing frames while the drawer slides in. */
    protected void openMenu(MainActivity main) {
        main.findViewById(R.id.actionbar_left_button).performClick();
        slide(main);
    }

    /** Draws frames for a while, as the screen would, so the drawer's slide animation runs. */
    protected void slide(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(
                Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            root.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        settle();
    }

    /** Opens the drawer with the header's menu button and taps a side-menu entry; returns the modal it opens. */
    protected ModalActivity menu(MainActivity main, int entry) {
        openMenu(main);
        main.findViewById(R.id.left_drawer).findViewById(entry).performClick();
        slide(main);
        return (ModalActivity) startNext(main);
    }

    /** The screen shown in a modal: the child of its host fragment. */
    protected static Fragment screen(FragmentActivity modal) {
        Fragment host = modal.getSupportFragmentManager().findFragmentById(R.id.content);
        return host.getChildFragmentManager().findFragmentById(R.id.content);
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
        settle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The dialog fragment shown last in the activity or its fragments. */
    protected DialogFragment dialog(FragmentActivity activity) {
        long end = System.currentTimeMillis() + 5000;
        while (find(activity.getSupportFragmentManager()) == null && System.currentTimeMillis() < end) {
            settle();
        }
        DialogFragment found = find(activity.getSupportFragmentManager());
        assertNotNull("no dialog shown", found);
        return found;
    }

    private static DialogFragment find(FragmentManager fm) {
        DialogFragment found = null;
        for (Fragment f : fm.getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                found = (DialogFragment) f;
            }
            if (f.isAdded()) {
                DialogFragment inner = find(f.getChildFragmentManager());
                if (inner != null) {
                    found = inner;
                }
            }
        }
        return found;
    }

    /** The texts of a dialog's window. */
    protected String dialogText(FragmentActivity activity) {
        Dialog d = dialog(activity).getDialog();
        StringBuilder b = new StringBuilder();
        collect(d.getWindow().getDecorView(), b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v instanceof TextView) {
            b.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), b);
            }
        }
    }

    /** Taps a dialog button (AlertDialog.BUTTON_POSITIVE, ...). */
    protected void press(FragmentActivity activity, int which) {
        ((AlertDialog) dialog(activity).getDialog()).getButton(which).performClick();
        settle();
    }

    /** Taps an item of a list dialog. */
    protected void choose(FragmentActivity activity, int index) {
        ((AlertDialog) dialog(activity).getDialog()).getListView().performItemClick(null, index, index);
        settle();
    }

    /** The activity result an activity set before finishing. */
    protected static int resultCode(Activity activity) {
        return shadowOf(activity).getResultCode();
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
        ((ViewGroup) login.findViewById(R.id.login_button)).getChildAt(0).performClick();
        settle();
        Intent signIn = shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(signIn, result.hasExtra("googleSignInAccount") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        settle();
        return signIn;
    }

    /** A callback URL that the page gives the app's WebViewClient. */
    static boolean callback(WebView web, String url) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
    }

    static WebView findWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    /** Plays Facebook Login: the result its login activity hands back, a token for the user or a cancel. */
    static Intent facebookResult(String userId) throws Exception {
        Class<?> requestType = Class.forName("com.facebook.login.LoginClient$Request");
        Constructor<?> newRequest = requestType.getDeclaredConstructor(LoginBehavior.class,
                Set.class, DefaultAudience.class, String.class, String.class, String.class);
        newRequest.setAccessible(true);
        Object request = newRequest.newInstance(LoginBehavior.NATIVE_WITH_FALLBACK,
                new HashSet<>(Arrays.asList("email")), DefaultAudience.FRIENDS,
                "rerequest", "1234567890123456", "auth-1");
        Class<?> resultType = Class.forName("com.facebook.login.LoginClient$Result");
        Object result;
        if (userId != null) {
            AccessToken token = new AccessToken("fb-access", "1234567890123456", userId,
                    Arrays.asList("email"), null, null, AccessTokenSource.WEB_VIEW,
                    new Date(System.currentTimeMillis() + 3_600_000), new Date(), null);
            Method create = resultType.getDeclaredMethod("createTokenResult", requestType, AccessToken.class);
            create.setAccessible(true);
            result = create.invoke(null, request, token);
        } else {
            Method create = resultType.getDeclaredMethod("createCancelResult", requestType, String.class);
            create.setAccessible(true);
            result = create.invoke(null, request, "cancelled");
        }
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result);
    }

    /** Taps the Facebook login button, checks that one login started, and answers for Facebook. */
    void signInWithFacebook(FragmentActivity login, Intent result) {
        click(login, R.id.login_button);
        Intent signIn = shadowOf(login).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", signIn.getComponent().getClassName());
        assertNull(shadowOf(login).getNextStartedActivity());
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, result);
        settle();
        settle();
    }

    /** Taps Sign in with Apple, checks the sign-in page's address, and gives the app's WebViewClient the page's callback. */
    Intent appleSignIn(FragmentActivity login, String idToken) {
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
        assertTrue(state.startsWith(prefs().getString("barcodeNo", "")) && state.length() == MEMBER.length() + 16);

        Activity page = start(WebViewActivity.class, pageIntent);
        WebView web = findWebView(page.getWindow().getDecorView());
        callback(web, "mujipassport://signInWithApple?id_token=" + idToken + "&state=" + state);
        settle();
        assertEquals(1004, shadowOf(page).getResultCode());
        shadowOf(login).receiveResult(pageIntent, 1004, shadowOf(page).getResultIntent());
        settle();
        return pageIntent;
    }
}
