/*
 * Hosts a WebView that loads the restore page URL from resources and sends the saved barcode
 * number, an auth key and its timestamp as extra request headers. It then waits for the page to
 * navigate to a URL starting with "mujipassport". RestoreWebViewClient intercepts that navigation
 * and reads barcodeNo and barcodePin from the query string. If both are present it passes them to
 * restoreBarcode, which submits them through AccountApi with a RestoreSnsCallback; if either is
 * missing it shows an error dialog with request code 2. onButtonClicked then finishes the activity
 * with RESULT_ACCOUNT_RESTORED for request code 1, or goes back for any other code. The client
 * reads the fragment's webView and progressBar fields, so onCreateView must have run before any
 * client callback.
 */
package net.velnebex.passport.android.fragment.other;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.page.WebUrlUtil;
import app.ui.other.RestoreSnsCallback;
import app.api.AccountApi;
import app.net.api.AuthParams;
import app.net.api.IdType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;

public class RestoreSNSFragment extends MujiBaseFragment implements AlertDialogFragment.OnButtonClickListener {

    /**
     * Stays null until onCreateView runs, which is why the key listener, onPause and onResume test
     * it before use.
     */
    public WebView webView = null;

    public ProgressBar progressBar;

    /**
     * Flips to false after a back press has navigated the WebView, so the very next back event is
     * passed on instead of navigating again.
     */
    public boolean backEnabled = true;

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedState) {
        // Inflated without a parent; the container argument passed in is not used.
        View aContentView = getActivity().getLayoutInflater().inflate(R.layout.webview, null);

        progressBar = (ProgressBar) aContentView.findViewById(R.id.progress_web_setting);
        progressBar.setVisibility(View.VISIBLE);

        webView = (WebView) aContentView.findViewById(R.id.webView);

        webView.getSettings().setDomStorageEnabled(true);
        // Installed before loadUrl so that the first page's start, finish and error callbacks
        // reach this client.
        webView.setWebViewClient(new RestoreWebViewClient());
        WebUrlUtil.setUserAgent(this.getContext(), webView);
        aContentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Key action is not checked, so one press yields two events: the down event calls
                // goBack, clears backEnabled and is consumed; the up event then finds backEnabled
                // false, reaches the reset below and returns false.
                if (webView != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (backEnabled && webView.canGoBack()) {
                        webView.goBack();
                        backEnabled = false;
                        return true;
                    }
                }
                backEnabled = true;
                return false;
            }
        });

        // 保存済みのバーコード番号を取得する
        String barcodeNo = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("barcodeNo", "");
        // Normalises a null result to an empty string so the isEmpty test below cannot throw.
        if (barcodeNo == null || barcodeNo.equals("")) {
            barcodeNo = "";
        }

        // app_timestamp（タイムスタンプ）を生成
        long timestamp = System.currentTimeMillis() / 1000L;

        String lastKey = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("app_auth_key", "");
        if (lastKey == null || lastKey.equals("")) {
            lastKey = "";
        }

        // The resource salt replaces the key input only when neither a barcode nor a previous auth
        // key is stored; if either exists, lastKey is used as read, even when empty.
        if (barcodeNo.isEmpty() && lastKey.isEmpty()) {
            lastKey = getString(R.string.first_salt);
        }

        // app_auth_keyを生成
        String auth_key = AuthParams.computeAuthKey(lastKey, timestamp);

        // app_auth_keyと、app_timestampとをリクエストヘッダーで送信
        Map<String,String> postData = new HashMap<String,String>();
        // An empty barcode is still sent as a header with an empty value rather than left out.
        postData.put("barcode_no", barcodeNo);
        postData.put("app_auth_key", auth_key);
        // Seconds since the epoch, the same value given to computeAuthKey above, so the key and
        // timestamp headers always belong together.
        postData.put("app_timestamp", String.valueOf(timestamp));

        Context context = getContext();
        StringBuilder res=new StringBuilder();
        // Throws instead of returning a view when the fragment has no context.
        if(context == null){
            throw new IllegalArgumentException("parameter context must to be set");
        }

        res.append(context.getString(R.string.url_restore_sns));

        String url = res.toString();

        url = res.toString();

        // The map goes out as additional HTTP headers on this first request only, not as a POST
        // body.
        webView.loadUrl(url, postData);

        webView.getSettings().setJavaScriptEnabled(true);

        return aContentView;
    }

    @Override
    public void onPortraitReady() {
        hideActionBar();
        showBackButton();
    }

    @Override
    public void onButtonClicked(int requestCode, int buttonIndex) {
        // Request code 1 finishes the host with RESULT_ACCOUNT_RESTORED; every other code,
        // including the 2 used by the parse-failure dialog below, acts like pressing back.
        if (requestCode == 1) {
            getActivity().setResult(MainActivity.RESULT_ACCOUNT_RESTORED, new Intent());
            getActivity().finish();
        } else {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onPause() {
        if(webView != null) {
            // Forwarded so the WebView pauses along with the fragment; onResume mirrors it after
            // super.
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(webView != null) {
            webView.onResume();
        }
    }

    public static void closeLoading(RestoreSNSFragment none) {
        // Only clears cookies on the given fragment instance.
        none.clearCookies();
    }

    public static void restoreBarcode(RestoreSNSFragment instance,
                               String barcodeNo, String barcodePin) {
        // 取得したバーコード番号とPINで更新処理を行う
        AccountApi barcodeUpdate = new AccountApi(instance.getActivity());
        // A new AccountApi is created per call, and the same instance is handed to
        // RestoreSnsCallback along with the fragment.
        barcodeUpdate.updateBarcode(IdType.BARCODE, barcodeNo, barcodePin,new RestoreSnsCallback(instance, barcodeUpdate));
    }

    public class RestoreWebViewClient extends WebViewClient {
        /**
         * While null, onPageFinished hides the progress bar and focuses the WebView; a non-null
         * handler leaves the bar visible.
         */
        public Handler loadHandler = null;

        @Override
        public void onPageFinished(WebView view, String url) {
            if (loadHandler == null) {
                // ウェブビューをアクティブにしていおく
                progressBar.setVisibility(View.GONE);
                view.requestFocus(View.FOCUS_DOWN);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shown again on each page start, including redirects inside the restore flow.
            progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Replaces the failed page with an empty HTML document, and alerts only while the
            // fragment is attached because getString needs a context.
            webView.loadDataWithBaseURL(null, "<html><head></head><body></body></html>", "text/html", "UTF-8", null);
            if (isAdded()) {
                showAlertWithTitle(getString(R.string.network_error), getString(R.string.network_error_description));
            }
        }


        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String aUrl) {
            // Returning true for this prefix keeps the WebView from trying to load the result URL
            // itself.
            if (aUrl.startsWith("mujipassport")) {
                String barcodeNo = null;
                String barcodePin = null;
                try {
                    URI url = new URI(aUrl);
                    if (url.getQuery() != null) {
                        // For example barcodeNo=123&barcodePin=45 splits into two pairs and sets
                        // both values; a bare key with no "=" gives length 1 and is skipped, a
                        // repeated key keeps its last value, and a value containing "=" is cut at
                        // that sign. getQuery returns the query already percent-decoded.
                        String[] params = url.getQuery().split("&");
                        for (String param : params) {
                            // テストログ
                            String[] pair = param.split("=");
                            if (pair.length < 2) {
                                continue;
                            }
                            if (pair[0].equals("barcodeNo")) {
                                barcodeNo = pair[1];
                            } else if (pair[0].equals("barcodePin")) {
                                barcodePin = pair[1];
                            }
                        }
                    }
                } catch (URISyntaxException e) {
                    // テストログ
                    // テストログ
                }

                // テストログ

                if (barcodeNo != null && barcodePin != null) {
                    // バーコード再発行成功処理
                    restoreBarcode(RestoreSNSFragment.this, barcodeNo, barcodePin);
                } else {
                    // バーコード再発行失敗処理
                    // バーコード再発行エラーダイアログ表示
                    AlertDialogFragment errDialog = AlertDialogFragment.createWithTitle(RestoreSNSFragment.this, 2, getString(R.string.restore_error), getString(R.string.restore_error_description));
                    // Not cancelable, so the only way out is the button, which reaches
                    // onButtonClicked with request code 2 and goes back.
                    errDialog.setCancelable(false);
                    errDialog.showDialog(getFragmentManager());
                }
                return true;
            } else if (aUrl.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(aUrl));
                // Opens the dialer only if some activity can handle the tel: intent; true is
                // returned either way, so the WebView never loads it.
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(intent);
                }
                return true;
            }
            // Any other URL gets WebViewClient's default handling and loads in this WebView.
            return super.shouldOverrideUrlLoading(view, aUrl);
        }
    }
}
