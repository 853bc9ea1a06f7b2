/*
 * Shows the net store member registration page in a WebView. The first view creation sends a
 * request to getNetUserRegistHeader with barcodeNo and app_auth_key from default shared
 * preferences; the reply passes through CartHeaderCallback to NetStoreRegisterCallback. The static
 * loadPage then sets up the WebView. On the first load of each Helsinki calendar day it
 * auto-logins toward the register URL, and otherwise it loads that URL with the headers held by
 * registerRequest. NetStoreWebViewClient handles page events, and onDestroy cancels the header
 * request.
 */
package net.velnebex.passport.android.fragment.web;

import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.web.client.NetStoreRegisterCallback;
import app.web.client.NetStoreLoginCallback;
import app.web.client.NetStoreWebViewClient;
import app.image.RequestParams;
import app.api.CartHeaderCallback;
import app.api.CartHeaderRequest;
import app.api.autologin.AutoLoginApi;
import app.page.WebUrlUtil;
import app.prefs.LoginPrefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;

/**
 * 会員登録ページ表示用の Fragment
 */
public class NetStoreRegisterFragment extends MujiBaseFragment {
    public WebView webView;
    /**
     * Created on the first onViewCreated; loadPage does nothing while it is null, and its headers
     * go with the direct page load.
     */
    public CartHeaderRequest registerRequest;

    @Override
    public void onPortraitReady() {
        hideActionBar();
        showBackButton();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup module, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview, module, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (registerRequest == null) {
            registerRequest = new CartHeaderRequest(getContext());

            NetStoreRegisterCallback callback = new NetStoreRegisterCallback(this);
            // The request URL is server_url, then the request's server path, then
            // /getNetUserRegistHeader/.
            String url = registerRequest.context.getString(R.string.server_url)
                    + registerRequest.getServerUrlPath() + "/getNetUserRegistHeader/";
            RequestParams params = new RequestParams();
            String barcodeNo = PreferenceManager.getDefaultSharedPreferences(registerRequest.context)
                    .getString("barcodeNo", "");
            // Missing preference values are sent as empty strings, so both parameters are always
            // present in the request.
            params.params.put("barcodeNo", barcodeNo == null || barcodeNo.equals("") ? "" : barcodeNo);
            String appAuthKey = PreferenceManager.getDefaultSharedPreferences(registerRequest.context)
                    .getString("app_auth_key", "");
            params.params.put("app_auth_key", appAuthKey != null && !appAuthKey.equals("") ? appAuthKey : "");
            // CartHeaderCallback wraps the fragment's callback and is given the request object.
            registerRequest.sendRequest(url, new CartHeaderCallback(registerRequest, callback), params, false);
        }
    }

    public static void setProgressVisibleFor(NetStoreRegisterFragment fragment, View view, boolean visible) {
        fragment.setProgressVisible(view, visible);
    }

    public final void setProgressVisible(View view, boolean visible) {
        if (view == null) {
            return;
        }
        view.findViewById(R.id.progress_web_setting).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The register URL comes from a resource string; the Uri round trip returns the same text.
     */
    public final String buildRegisterUrl() {
        getActivity().getApplicationContext();
        final Uri uri = Uri.parse(getString(R.string.url_net_store_register));
        final String url = uri.toString();
        return url;
    }

    /**
     * Static so callbacks can trigger the page load; it returns early without a view or before the
     * header request exists.
     */
    public static void loadPage(NetStoreRegisterFragment fragment, View view) {

        if (view == null ) {
            return;
        }
        if(fragment.registerRequest == null) {
            return;
        }

        fragment.webView = ((WebView) view.findViewById(R.id.webView));
        fragment.webView.getSettings().setDomStorageEnabled(true);
        final AutoLoginApi autoLoginApi = new AutoLoginApi(fragment.getContext());
        final LoginPrefs loginPrefs = LoginPrefs.INSTANCE;
        // 日付が変わっていれば一度 autoLogin する
        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.JAPAN);
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Helsinki"));
        final String today = sdf.format(new Date());
        final String last = loginPrefs.get(fragment.getContext(), "last_date_auto_login");
        // Only the direct load sends registerRequest.headers; the auto-login path passes just the
        // register URL to NetStoreLoginCallback.
        if (!today.equals(last)) {
            autoLoginApi.requestAutoLogin(fragment.buildRegisterUrl(),
                    new NetStoreLoginCallback(fragment, autoLoginApi, loginPrefs, today));

        } else {
            // logined すでにログインできているので loadUrl して開く。
            fragment.webView.loadUrl(fragment.buildRegisterUrl(), fragment.registerRequest.headers);
        }
        fragment.webView.getSettings().setUseWideViewPort(true);
        fragment.webView.getSettings().setLoadWithOverviewMode(true);
        // WebView内でJavaScriptを有効化
        fragment.webView.getSettings().setJavaScriptEnabled(true);
        WebUrlUtil.setUserAgent(fragment.getContext(), fragment.webView);

        // Webページ読み込み中の処理
        fragment.setProgressVisible(view, true);
        fragment.webView.setWebViewClient(new NetStoreWebViewClient(fragment));
    }

    @Override
    public void onDestroy() {
        // Cancels the header request if one was started, so its callback is not left pending after
        // the fragment is destroyed.
        if (registerRequest != null) {
            registerRequest.cancelRequest();
        }
        super.onDestroy();
    }
}
