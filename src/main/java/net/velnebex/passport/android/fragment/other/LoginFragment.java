/*
 * Shows a login page in a WebView whose URL is picked by the "login_type" argument. The request
 * posts the stored barcode number, a hashed auth key and a timestamp in seconds. For type 6 it
 * first asks AutoLoginApi for a login URL, at most once per Helsinki calendar day, and falls back
 * to the plain POST when that request fails. LoginWebViewClient catches navigations to the app's
 * own scheme and reads their query pairs. After a fixed delay it passes the result type and
 * snsLinkage to the target fragment or the hosting activity, then presses back, with
 * pendingHandler keeping the progress bar visible until then.
 */
package net.velnebex.passport.android.fragment.other;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.util.TextBuilder;

import app.util.AppUtils;
import app.util.BuildFlavor;
import app.page.WebUrlUtil;
import app.api.ResponseCallback;
import app.net.api.AuthParams;
import app.api.autologin.AutoLoginApi;

import app.prefs.LoginPrefs;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.dialog.SnsConnectAlreadyDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.fragment.web.GeneralWebFragment;

import org.json.JSONObject;

public class LoginFragment extends MujiBaseFragment implements SnsConnectAlreadyDialogFragment.SnsConnectAlreadyListener {

    public WebView webView = null;
    /**
     * Set only when the arguments contain "snsLinkage" and otherwise null; it goes back unchanged
     * in every result intent built by LoginWebViewClient.
     */
    public String snsLinkage;
    /**
     * Body of the login POST, built once in onCreateView and also sent by the auto-login failure
     * and error callbacks.
     */
    public HashMap<String, String> postParams;
    /**
     * Toggled by the back-key listener so that one press moves back a single page; see the
     * listener in onCreateView.
     */
    public boolean backNavigationEnabled = true;
    public ProgressBar progressBar;
    /**
     * Stays empty when login_type is none of 1, 2, 3, 4 or 6, because the switch has no default
     * branch.
     */
    public String loginUrl = "";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = View.inflate(getContext(), R.layout.webview, null);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_web_setting);
        progressBar.setVisibility(View.VISIBLE);

        @SuppressWarnings("all")
        int loginType = getArguments().getInt("login_type", 0);
        if(getArguments().containsKey("snsLinkage")) {
            snsLinkage = getArguments().getString("snsLinkage");
        }

        webView = (WebView) rootView.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new LoginWebViewClient());
        String version = AppUtils.getAppVersionName(getContext());
        WebUrlUtil.appendUserAgent(webView, version);

        // A missing "login_type" argument reads as 0 and matches no case. Types 3 and 4 append a
        // fixed path whose ver query carries the app version name. Type 6 removes one trailing
        // slash, so a domain URL ending in "/" loses only that last character.
        switch (loginType) {
            case 1:
                getString(R.string.settings_mujinet_connect);

                Context ctx1 = getContext();
                StringBuilder netStoreUrl = new StringBuilder();
                // getContext() is null only while the fragment is detached; the exception then
                // aborts the whole view creation instead of building a URL without resources.
                if (ctx1 == null) {
                    throw new IllegalArgumentException("parameter context must to be set");
                } else {
                    loginUrl = netStoreUrl.append(ctx1.getString(R.string.url_login_domain)).append(ctx1.getString(R.string.url_login_net_store)).toString();
                }
                break;
            case 2:
                getString(R.string.settings_social_connect_title);

                Context ctx2 = getContext();
                StringBuilder snsUrl = new StringBuilder();
                if (ctx2 == null) {
                    throw new IllegalArgumentException("parameter context must to be set");
                } else {
                    loginUrl = TextBuilder.appendResource(ctx2, R.string.url_login_sns, snsUrl);
                }
                break;
            case 3:
                getString(R.string.settings_mujicard_connect);
                loginUrl = TextBuilder.appendAndBuild(new StringBuilder().append(getString(R.string.server_url)), "/m/mpllogin/card_login.htm?ver=", version);
                break;
            case 4:
                getString(R.string.settings_social_connect_title);
                loginUrl = TextBuilder.appendAndBuild(new StringBuilder().append(getString(R.string.server_url)), "/m/mpllogin/fb_login.htm?ver=", version);
                break;
            case 6:
                loginUrl = WebUrlUtil.getDomainUrl(this.getContext(), getString(R.string.url_corporate_domain), getString(R.string.url_unlink_net_store));
                loginUrl = loginUrl.replaceAll("/$", "");
                break;
        }

        // The key action is not checked, so one back press delivers both a down and an up event.
        // The down event goes back and clears the flag. The up event then finds the flag false,
        // returns false and re-arms it, so a press moves back exactly one page. When the WebView
        // has no history, the event is left to the activity.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (webView != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && backNavigationEnabled
                        && webView.canGoBack()) {
                    webView.goBack();
                    backNavigationEnabled = false;
                    return true;
                } else {
                    backNavigationEnabled = true;
                    return false;
                }
            }
        });

        postParams = new HashMap<>();
        // barcodeNo is written to the default preferences by RestoreCardFragment after a
        // successful card restore; an empty value is still posted as barcode_no.
        String barcodeNo = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("barcodeNo","");
        if (barcodeNo == null || barcodeNo.equals("")) {
            barcodeNo = "";
        }

        // Whole seconds: for example, a clock of 12,345,678 ms gives 12,345.
        long timestamp = System.currentTimeMillis()/1000L;
        String authKey = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("app_auth_key","");
        if (authKey == null || authKey.equals("")) {
            authKey = "";
        }

        // A stored auth key is used when there is one; otherwise the first_salt resource stands in
        // for it.
        if (authKey.isEmpty()) {
            authKey = getString(R.string.first_salt);
        }
        // The hash and app_timestamp come from the same clock read, so the server receives the
        // exact timestamp that was hashed.
        String authKeyHash = AuthParams.computeAuthKey(authKey, timestamp);

        postParams.put("barcode_no", barcodeNo);
        postParams.put("app_auth_key", authKeyHash);
        postParams.put("app_timestamp", String.valueOf(timestamp));

        final AutoLoginApi autoLoginApi = new AutoLoginApi(getContext());
        final String AUTO_LOGIN_DAY = "last_date_auto_login";
        LoginPrefs loginPrefs = LoginPrefs.INSTANCE;
        String nowDate = "";
        // Today's date as dd/MM/yyyy in the Europe/Helsinki zone is compared with the stored last
        // auto-login date. Only a successful auto-login stores the date, so failures retry each
        // time the view is created. A success suppresses further attempts until the Helsinki date
        // changes.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.JAPAN);
        formatter.setTimeZone(TimeZone.getTimeZone("Europe/Helsinki"));
        nowDate = formatter.format(new Date());
        if (loginType == 6 && !nowDate.equals(loginPrefs.get(getContext(), AUTO_LOGIN_DAY))) {
            final String date = nowDate;
            autoLoginApi.requestAutoLogin(loginUrl, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    // When the fragment is detached before the response arrives, nothing is loaded
                    // and no date is stored, so the next visit tries again.
                    if (getActivity() == null) return;
                    getActivity().getApplicationContext();
                    webView.loadUrl(autoLoginApi.getLoginUrl(result));
                    // The date is recorded through the application context after the URL taken
                    // from the response starts loading.
                    loginPrefs.put(MujiApplication.appContext, AUTO_LOGIN_DAY, date);
                }

                @Override
                public void onFailure(String error) {
                    // Failure and error both fall back to the same POST that types other than 6
                    // use.
                    webView.loadUrl(loginUrl, postParams);
                }

                @Override
                public void onError(int status) {
                    webView.loadUrl(loginUrl, postParams);
                }
            });
        } else {
            // Reached for every type except 6, and for type 6 once today's auto-login has already
            // succeeded.
            this.webView.loadUrl(this.loginUrl, postParams);
        }

        String.valueOf(timestamp);

        webSettings.setJavaScriptEnabled(true);

        return rootView;
    }

    /**
     * Called when the scheme URL carries login_done=net; it only clears cookies before the delayed
     * result is delivered.
     */
    public static void refreshAfterLogin(LoginFragment fragment) {
        fragment.clearCookies();
    }

    /**
     * Called for netaccounte=disconnect; like refreshAfterLogin it only clears cookies.
     */
    public static void refreshAfterDisconnect(LoginFragment fragment) {
        fragment.clearCookies();

    }

    @Override
    public void onPortraitReady() {
        hideActionBar();
        showBackButton();
    }

    @Override
    public void onCloseRequested(int buttonId) {
        // A close request is treated as a back press when the fragment is still attached.
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onHelpRequested(int buttonId) {

        Bundle bundle = new Bundle();
        // The help page opens in a modal GeneralWebFragment without a title.
        String helpUrl = WebUrlUtil.getShowHelpUrl(getContext());
        bundle.putString("url", helpUrl);
        bundle.putBoolean("noTitle", true);


        startModalActivityWithArgs(GeneralWebFragment.class, bundle);
        // After 100 ms the hosting activity gets a back press, so this login screen is dismissed
        // behind the help page, if the fragment is still attached then.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        }, 100);

    }

    /**
     * Drives the progress bar for page loads and turns scheme navigations into results for the
     * caller.
     */
    public class LoginWebViewClient extends WebViewClient {

        /**
         * Non-null from the moment a result is scheduled until its delayed runnable runs. While it
         * is set, onPageFinished leaves the progress bar visible, so the bar stays up through the
         * whole delay.
         */
        public Handler pendingHandler = null;


        @Override
        public void onPageFinished(WebView view, String url) {
            if (pendingHandler == null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The failed page is replaced with an empty HTML document before the network alert,
            // and the alert is shown only while the fragment is added.
            webView.loadDataWithBaseURL(null, "<html><head></head><body></body></html>", "text/html", "UTF-8", null);
            if (isAdded()) {
                showAlertWithTitle(getString(R.string.network_error), getString(R.string.network_error_description));
            }
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(webView, handler, error);
        }


        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {

            // Every URL with the app's scheme prefix is consumed here and never loaded. Each query
            // pair is handled in order.
            if (url.startsWith("mujipassport")) {
                URI uri = null;
                // A URISyntaxException is caught and ignored, so a malformed scheme URL does
                // nothing and still returns true.
                try {
                    uri = new URI(url);
                    if (uri.getQuery() != null) {
                        // Pairs are split on "&" and then "=". For example, "login_done=net&x"
                        // handles login_done with value net and skips "x", which has no value
                        // part.
                        for (String a : uri.getQuery().split("&")) {
                            final String[] b = a.split("=");
                            if (b.length < 2) {
                                continue;
                            }

                            // Any login_done value schedules a result, but only "net" clears
                            // cookies first.
                            if (b[0].equals("login_done")) {
                                if (b[1].equals("net")) {
                                    refreshAfterLogin(LoginFragment.this);
                                }
                                view.stopLoading();
                                pendingHandler = new Handler();
                                // The delay is 5000 ms when BuildFlavor.PRODUCTION's flavor equals
                                // "production", otherwise 6000 ms. Loading stops and the result
                                // waits until the delay ends.
                                pendingHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If the fragment has been detached during the delay,
                                        // nothing is delivered and pendingHandler stays set.
                                        if (getActivity() == null) return;
                                        progressBar.setVisibility(View.GONE);
                                        pendingHandler = null;
                                        // 親 Fragment もしくは Activity へデータ通知
                                        Intent intent = new Intent();
                                        intent.putExtra("type", b[1]);
                                        intent.putExtra("snsLinkage", snsLinkage);

                                        // Inside a ModalActivity the result goes straight to the
                                        // target fragment's onModalResult with the target request
                                        // code, and nothing is sent when there is no target.
                                        // Otherwise it becomes the activity result. Either way the
                                        // intent carries the query value as "type".
                                        if (getActivity() instanceof ModalActivity) {
                                            if (getTargetFragment() != null) {
                                                getTargetFragment().getClass().getName();
                                                ((MujiBaseFragment) getTargetFragment()).onModalResult(
                                                        getTargetRequestCode(), Activity.RESULT_OK, intent);
                                            }
                                        } else {
                                            getActivity().setResult(Activity.RESULT_OK, intent);
                                        }

                                        // The back press closes this screen after the result has
                                        // been handed over.
                                        getActivity().onBackPressed();

                                    }
                                }, "production".equals(BuildFlavor.PRODUCTION.getFlavor()) ? 5000 : 6000);
                            } else if (b[0].equals("linked_already")) {

                                // net, sns and card map to 1, 2 and 3, the same numbers that
                                // select the net-store, social and card URLs in onCreateView. Any
                                // other value shows no dialog.
                                Integer connectType = null;
                                if (b[1] != null) {
                                    if (b[1].equals("net")) {
                                        connectType = 1;
                                    } else if (b[1].equals("sns")) {
                                        connectType = 2;
                                    } else if (b[1].equals("card")) {
                                        connectType = 3;
                                    }
                                }
                                if (connectType != null) {
                                    //ダイアログでメッセージ表示
                                    SnsConnectAlreadyDialogFragment dialog = SnsConnectAlreadyDialogFragment.newInstance(LoginFragment.this, connectType);
                                    dialog.showDialog(getFragmentManager());
                                }


                            } else if (b[0].equals("netaccounte")) {
                                // Only "disconnect" clears cookies, but every netaccounte value
                                // stops loading and schedules the same delayed result as
                                // login_done.
                                if (b[1].equals("disconnect")) {
                                    refreshAfterDisconnect(LoginFragment.this);
                                }
                                view.stopLoading();

                                pendingHandler = new Handler();
                                pendingHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() == null) return;
                                        progressBar.setVisibility(View.GONE);
                                        pendingHandler = null;
                                        // 親 Fragment もしくは Activity へデータ通知
                                        Intent intent = new Intent();
                                        intent.putExtra("type", b[1]);
                                        intent.putExtra("snsLinkage", snsLinkage);
                                        if (getActivity() instanceof ModalActivity) {
                                            if (getTargetFragment() != null) {
                                                getTargetFragment().getClass().getName();
                                                ((MujiBaseFragment) getTargetFragment()).onModalResult(
                                                        getTargetRequestCode(), Activity.RESULT_OK, intent);
                                            }
                                        } else {
                                            getActivity().setResult(Activity.RESULT_OK, intent);
                                        }

                                        getActivity().onBackPressed();

                                    }
                                }, "production".equals(BuildFlavor.PRODUCTION.getFlavor()) ? 5000 : 6000);
                            }
                        }

                    } else {
                        // A scheme URL without a query simply stops loading and backs out, with no
                        // result set.
                        view.stopLoading();
                        getActivity().onBackPressed();
                    }
                } catch (URISyntaxException e) {
                }


                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }

                return true; // the app's own scheme is handled here and never loaded
            } else {
                // Any other URL gets the default WebViewClient handling.
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

    }

}
