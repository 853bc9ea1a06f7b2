/*
 * Handles the auto-login API result for a NetStoreRegisterFragment by choosing what its WebView
 * loads. Success loads a login URL built from the response and records the auto-login date. An
 * error code or a failure loads the register URL instead. Each handler returns early once the
 * fragment has no activity.
 */
package app.web.client;

import android.webkit.WebView;

import app.api.ResponseCallback;
import app.api.autologin.AutoLoginApi;
import app.prefs.LoginPrefs;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.fragment.web.NetStoreRegisterFragment;

import org.json.JSONObject;

/**
 * Auto-login callback for NetStoreRegisterFragment:
 * loads the login URL on success, the register URL otherwise
 * See also {@link NetStoreRegisterFragment}
 */
public class NetStoreLoginCallback implements ResponseCallback {
    public final NetStoreRegisterFragment fragment;
    public final AutoLoginApi urlBuilder;
    public final LoginPrefs preferences;
    public final String autoLoginDate;

    public NetStoreLoginCallback(NetStoreRegisterFragment fragment, AutoLoginApi urlBuilder, LoginPrefs preferences, String autoLoginDate) {
        this.fragment = fragment;
        this.urlBuilder = urlBuilder;
        this.preferences = preferences;
        this.autoLoginDate = autoLoginDate;
    }

    @Override
    public void onSuccess(JSONObject response) {
        // A detached fragment has no activity, so nothing is loaded or saved.
        if (fragment.getActivity() == null) return;
        WebView webView = fragment.webView;
        fragment.getActivity().getApplicationContext();
        webView.loadUrl(urlBuilder.getLoginUrl(response));
        // The date is stored under last_date_auto_login only on success, so errors and failures
        // leave the previous value in place.
        preferences.put(MujiApplication.appContext,"last_date_auto_login", autoLoginDate);
    }

    @Override
    public void onError(int errorCode) {
        if (fragment.getActivity() == null) return;
        fragment.webView.loadUrl(fragment.buildRegisterUrl());
    }

    @Override
    public void onFailure(String responseString) {
        if (fragment.getActivity() == null) return;
        fragment.webView.loadUrl(fragment.buildRegisterUrl());
    }
}
