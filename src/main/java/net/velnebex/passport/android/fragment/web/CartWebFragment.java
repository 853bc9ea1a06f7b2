/*
 * Shows the cart web page in a WebView. On the first view creation it shows the progress indicator
 * and starts a CartApi fetch whose result goes to CartWebCallback; a recreated view loads the page
 * directly. loadCartPage builds the cart URL from the loader's cached items. Once per calendar day
 * in Helsinki time it goes through auto-login first and stores that day after a success; otherwise
 * it loads the URL with the header_map argument. After the first finished page it sends one
 * request to clear the passport cart in the session. The WebView client also handles a close link,
 * tel: links and load errors, and onDestroy cancels both helpers' requests.
 */
package net.velnebex.passport.android.fragment.web;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.BuildFlavor;
import app.page.WebUrlUtil;
import app.web.client.CartWebCallback;
import app.web.client.CartWebListener;
import app.api.ResponseCallback;
import app.api.ContextRequest;
import app.api.CartApi;
import app.api.autologin.AutoLoginApi;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import app.prefs.LoginPrefs;
import app.util.TextBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.model.CartItem;

import org.json.JSONObject;

/**
 *
 * カートページ表示用のFragment
 *
 */
public class CartWebFragment extends MujiBaseFragment {
    public WebView webView;
    /**
     * Null until the first onViewCreated; once set, its cached items feed buildCartUrl and its
     * presence makes later view creations load the page straight away.
     */
    public CartApi mCartLoader;
    /**
     * Created at most once, in the first onPageFinished, so the clear-cart request is sent only
     * once per fragment instance however many pages load.
     */
    public ContextRequest mSessionHelper;

    @Override
    public void onPortraitReady() {
        hideActionBar();
        showBackButton();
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

        // The first pass shows progress and fetches cart data through CartWebCallback instead of
        // loading the page here.
        if (mCartLoader == null) {
            setProgressVisible(getView(), true);
            mCartLoader = new CartApi(getContext());
            final CartWebCallback listener = new CartWebCallback(this);
            mCartLoader.listener = listener;
            mCartLoader.fetchPage();
        } else {
            loadCartPage(getView());
        }
    }

    /**
     * Static wrappers give callbacks held by other classes access to this fragment's instance
     * methods.
     */
    public static void reloadCartPage(CartWebFragment fragment) {
        fragment.loadCartPage(fragment.getView());
    }

    public static void setProgressVisibleFor(CartWebFragment fragment, View view,
            boolean visible) {
        fragment.setProgressVisible(view, visible);
    }

    /**
     * A null view is ignored, so callers can pass getView() after the view has been destroyed.
     */
    public final void setProgressVisible(View view, boolean visible) {
        if (view == null) {
            return;
        }
        view.findViewById(R.id.progress_web_setting).setVisibility(
                visible ? View.VISIBLE : View.GONE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void loadCartPage(View view) {
        if (view == null) {
            return;
        }
        Bundle bundle = getArguments();
        // getArguments must be non-null here; when header_map is absent the headers are null.
        final HashMap<String, String> headers =
                (HashMap)bundle.getSerializable("header_map");
        webView = ((WebView) view.findViewById(R.id.webView));
        webView.getSettings().setDomStorageEnabled(true);
        final AutoLoginApi autoLoginApi = new AutoLoginApi(getContext());
        final LoginPrefs loginPrefs = LoginPrefs.INSTANCE;
        // 日付が変わっていれば一度 autoLogin する
        final SimpleDateFormat sdf =
                new SimpleDateFormat("dd/MM/yyyy", Locale.JAPAN);
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Helsinki"));
        final String today = sdf.format(new Date());
        final String last = loginPrefs.get(getContext(), "last_date_auto_login");
        // Dates are compared as day/month/year strings in Helsinki time; a missing stored value
        // never equals today, so the first load ever goes through auto-login.
        if (!today.equals(last)) {
            // Auto-login targets the cart URL; success loads the login URL taken from the
            // response, while an error or failure falls back to the plain cart URL with the
            // argument headers.
            autoLoginApi.requestAutoLogin(
                    buildCartUrl(),
                    new ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            if (getActivity() == null) {
                                return;
                            }
                            getActivity().getApplicationContext();
                            webView.loadUrl(
                                    autoLoginApi.getLoginUrl(response));
                            // Only a success records today's date, so after an error or failure
                            // the next load tries auto-login again.
                            loginPrefs.put(
                                    MujiApplication.appContext,
                                    "last_date_auto_login",
                                    today
                            );
                        }

                        @Override
                        public void onError(int statusCode) {
                            if (getActivity() == null) {
                                return;
                            }
                            webView.loadUrl(
                                    buildCartUrl(),
                                    headers
                            );
                        }

                        @Override
                        public void onFailure(String string) {
                            if (getActivity() == null) {
                                return;
                            }
                            webView.loadUrl(
                                    buildCartUrl(),
                                    headers
                            );
                        }
                    }
            );
        } else {
            // logined すでにログインできているので loadUrl して開く。
            webView.loadUrl(
                    buildCartUrl(),
                    headers
            );
        }
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // WebView内でJavaScriptを有効化
        webView.getSettings().setJavaScriptEnabled(true);
        WebUrlUtil.setUserAgent(getContext(), this.webView);

        // Webページ読み込み中の処理
        setProgressVisible(view, true);
        webView.setWebViewClient(new WebViewClient() {
            // Webページのロード終了時に呼び出される。
            @Override
            public void onPageFinished(WebView view, String url) {
                if (getActivity() == null) {
                    return;
                }
                if (getView() == null) {
                    return;
                }
                setProgressVisible(getView(), false);
                // The null check keeps the clear-cart request to a single send even though
                // onPageFinished fires for every page and redirect.
                if (mSessionHelper == null) {
                    // セッション内のパスポートカートをクリアする
                    mSessionHelper = new ContextRequest(getContext());
                    final CartWebListener listener = new CartWebListener(CartWebFragment.this);
                    ApiUrls apiUrls = new ApiUrls(mSessionHelper.context);
                    // The request URL is the base URL, then the Mpl v4 API path, then the
                    // api_clear_passport_cart resource appended by TextBuilder.
                    StringBuilder serverUrlPathStringBuilder = new StringBuilder();
                    serverUrlPathStringBuilder.append(ApiUrls.baseUrl);
                    serverUrlPathStringBuilder.append(
                            apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
                    String clearCartUrl = TextBuilder.appendResource(ApiUrls.context,
                            R.string.api_clear_passport_cart,
                            serverUrlPathStringBuilder);
                    mSessionHelper.sendRequest(clearCartUrl,
                            listener, AuthParams.buildCommonParams(mSessionHelper.context), false);
                }
            }
            // エラー取得時に呼び出される
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A blank document replaces the WebView's own error page before the network error
                // dialog is shown.
                webView.loadDataWithBaseURL(null,
                        "<html><head></head><body></body></html>",
                        "text/html", "UTF-8", null);
                AlertDialogFragment.createWithTitleAndMessage(
                        getString(R.string.network_error),
                        getString(R.string.network_error_description)
                ).showDialog(getFragmentManager());
            }

            // ベーシック認証
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Production以外の環境ではベーシック認証を自動で通す
                if (!"production".equals(BuildFlavor.PRODUCTION.getFlavor())) {
                    handler.proceed(getString(R.string.basic_auth_id), getString(R.string.basic_auth_password));
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // A URL that fails to parse skips the close check and goes on to the tel:
                    // check and default handling.
                    URI uri = new URI(url);

                    if (uri.getScheme().equals("mujipassport")
                            && uri.getHost().equals("cartclose")) {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                        return true;
                    }
                } catch (URISyntaxException e) {
                }
                // tel: links open the dialer only when some app resolves the intent, but true is
                // returned either way, so the WebView never loads them itself.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse(url));
                    if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    return true;
                }

                // それ以外のURLはそのまま読み込ませる
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                setProgressVisible(getView(), true);
            }
            // SSL認証
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default WebViewClient handling cancels the load on any SSL error.
                super.onReceivedSslError(view, handler, error);
            }
        });
    }

    /**
     * Items become jan-<code>-<quantity> joined by &; items with jan 111 and quantity "2" and jan
     * 222 and quantity "x" give "jan-111-2&jan-222-0". The URL is the domain, then the basket path
     * with those items when there are any, then cart_param.
     */
    public final String buildCartUrl() {
        StringBuilder sb;
        String cartItemsPath = null;
        if (mCartLoader != null) {
            sb = new StringBuilder();
            List<CartItem> items = mCartLoader.loadCachedItems();
            for (CartItem item : items) {
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append("jan-");
                sb.append(item.jan);
                sb.append("-");
                int quantity = 0;
                // An empty or non-numeric quantity is sent as 0 rather than failing the whole URL.
                if (!TextUtils.isEmpty(item.quantity)) {
                    try {
                        quantity = Integer.parseInt(item.quantity);
                    } catch (Exception e) {
                        // 数値でなければ 0 のまま
                    }
                }
                sb.append(quantity);
            }
            cartItemsPath = sb.toString();
        }
        final String domain = WebUrlUtil.getDomainUrl(getContext(),
                getString(R.string.url_corporate_domain),
                getString(R.string.url_cart));
        sb = new StringBuilder(domain);
        // A null loader or an empty cart leaves cartItemsPath null or empty, so the basket segment
        // is omitted and only the domain plus cart_param remain.
        if (!TextUtils.isEmpty(cartItemsPath)) {
            sb.append(getString(R.string.cart_path_basket));
            sb.append(cartItemsPath);
        }
        sb.append(getString(R.string.cart_param));
        getActivity().getApplicationContext();
        final Uri uri = Uri.parse(sb.toString());
        final String url = uri.toString();
        return url;
    }

    @Override
    public void onDestroy() {
        // Any request still in flight from either helper is cancelled before the fragment goes
        // away.
        if (mCartLoader != null) {
            mCartLoader.cancelRequest();
        }
        if (mSessionHelper != null) {
            mSessionHelper.cancelRequest();
        }
        super.onDestroy();
    }
}
