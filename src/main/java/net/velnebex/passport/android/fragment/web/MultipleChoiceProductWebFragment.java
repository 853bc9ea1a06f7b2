/*
 * Shows a product detail page in a WebView. The URL is the corporate domain, the locale path, the
 * product detail path and the jan_code argument. As with the cart page, the first load of each
 * Helsinki calendar day goes through AutoLoginApi with a MultipleChoiceLoginCallback, and later
 * loads open the URL directly. MultipleChoiceWebViewClient handles page events. As a list dialog
 * listener, it opens the WebView's current URL in an external viewer when choice 0 of dialog 1 is
 * picked.
 */
package net.velnebex.passport.android.fragment.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.page.WebUrlUtil;
import app.web.client.MultipleChoiceLoginCallback;
import app.web.client.MultipleChoiceWebViewClient;
import app.api.autologin.AutoLoginApi;
import app.prefs.LoginPrefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.velnebex.passport.android.dialog.ListDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;

/**
 *
 * 商品ページ表示用のFragment
 *
 */
public class MultipleChoiceProductWebFragment extends MujiBaseFragment
        implements ListDialogFragment.OnItemSelectedListener {
    /**
     * Set in onViewCreated; onItemSelected reads the page currently shown in it.
     */
    public WebView webView;

    @Override
    public void onPortraitReady() {
        hideActionBar();
        showBackButton();

        getArguments().getString("product_name");
        // With an empty share_url, buildProductUrl runs, so a missing jan_code throws
        // IllegalArgumentException here.
        if (TextUtils.isEmpty(getArguments().getString("share_url"))) {
            buildProductUrl();
        }
        setupActionBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup module,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview, module, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View parent = getView();
        // Without a view there is no WebView to set up, so nothing is loaded.
        if (parent == null) {
            return;
        }
        // Webページを表示する
        webView = ((WebView) parent.findViewById(R.id.webView));
        webView.getSettings().setDomStorageEnabled(true);
        final AutoLoginApi autoLoginApi = new AutoLoginApi(getContext());
        final LoginPrefs loginPrefs = LoginPrefs.INSTANCE;
        // 日付が変わっていれば一度 autoLogin する
        final SimpleDateFormat sdf =
                new SimpleDateFormat("dd/MM/yyyy", Locale.JAPAN);
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Helsinki"));
        final String today = sdf.format(new Date());
        final String last = loginPrefs.get(getContext(), "last_date_auto_login");
        // Day strings are compared as in the cart page; a missing stored date always differs from
        // today, so auto-login runs.
        if (!today.equals(last)) {
            // The callback receives the login API, prefs and today's string so it can act on the
            // auto-login result for this fragment.
            autoLoginApi.requestAutoLogin(
                    buildProductUrl(),
                    new MultipleChoiceLoginCallback(
                            this,
                            autoLoginApi,
                            loginPrefs,
                            today
                    )
            );
        } else {
            // logined すでにログインできているので loadUrl して開く。
            webView.loadUrl(buildProductUrl());
        }
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // WebView内でJavaScriptを有効化
        webView.getSettings().setJavaScriptEnabled(true);
        WebUrlUtil.setUserAgent(getContext(), this.webView);

        // Webページ読み込み中の処理
        setProgressVisible(parent, true);
        webView.setWebViewClient(new MultipleChoiceWebViewClient(this));
    }

    public static void setProgressVisibleFor(
            MultipleChoiceProductWebFragment fragment, View view,
            boolean visible) {
        fragment.setProgressVisible(view, visible);
    }

    public final void setProgressVisible(View view, boolean visible) {
        if (view == null) {
            return;
        }
        view.findViewById(R.id.progress_web_setting).setVisibility(
                visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> allSearchCategoryStrings;
        // getArguments must be non-null; ScanBarcodeFragment passes the category key with a null
        // value, so the list read here is null.
        Bundle bundle = getArguments();
        if (bundle.containsKey("all_category_string")) {
            allSearchCategoryStrings =
                    bundle.getStringArrayList("all_category_string");
        } else {
            allSearchCategoryStrings = new ArrayList<String>();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // 製品ページ用のURL構築
    public final String buildProductUrl() {
        Bundle bundle = getArguments();

        String janCode = bundle.getString("jan_code");

        return buildProductUrl(getContext(), janCode);
    }

    private String buildProductUrl(
            Context context, String janCode) {
        StringBuilder sb = new StringBuilder();
        // Both checks throw IllegalArgumentException, so callers get an exception rather than a
        // partial URL.
        if (context == null) {
            throw new IllegalArgumentException(
                    "parameter context must to be set");
        }
        if (TextUtils.isEmpty(janCode)) {
            throw new IllegalArgumentException(
                    "parameter janCode must to be set");
        }
        // For jan code 4901234 the result is the domain, then the locale path, then
        // url_product_detail, then 4901234; the Uri round trip returns the same text.
        sb.append(context.getString(R.string.url_corporate_domain));
        sb.append(WebUrlUtil.getLocalePath(context));
        sb.append(context.getString(R.string.url_product_detail));
        sb.append(janCode);
        final String url = sb.toString();
        final Uri uri = Uri.parse(url);
        getContext();
        final String uriString = uri.toString();
        return uriString;
    }

    @Override
    public void onItemSelected(int dialogId, int choice, String tag) {
        // Only choice 0 of dialog 1 is acted on; it opens the WebView's current URL with an
        // ACTION_VIEW intent.
        if (dialogId == 1 && choice == 0) {
            getActivity().getApplicationContext();
            final String url = this.webView.getUrl();
            final Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }
}
