/*
 * Abstract base for screens that show a web page in a WebView. onCreateView inflates the layout
 * and configures the view. It then loads the subclass's getUrl() directly, or, when the stored
 * auto-login date differs from today, loads a login URL obtained from AutoLoginApi. The inner
 * WebFragmentClient replaces the plain client set at the start and toggles the progress bar. It
 * also hands tel: links to the dialer, parses the custom-scheme sign-in callback and supplies
 * basic-auth credentials on test hosts. Error dialogs carry request code 1005, and onButtonClicked
 * turns that code into finishing the activity.
 */
package net.velnebex.passport.android.fragment.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.api.ResponseCallback;
import app.api.autologin.AutoLoginApi;
import app.util.BuildFlavor;
import app.page.WebUrlUtil;
import app.prefs.LoginPrefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.fi.R;

import org.json.JSONObject;

public abstract class WebFragment extends MujiBaseFragment implements AlertDialogFragment.OnButtonClickListener {

    /**
     * Assigned in onCreateView, so it is null until the view exists; the inner client and
     * subclasses reach it directly.
     */
    public WebView webView;
    /**
     * Made visible when onCreateView runs and when each page starts; it is hidden when a page
     * finishes or a main error is reported.
     */
    public ProgressBar progressBar;

    @Override
    public void onPortraitReady() { }

    /**
     * The root comes from createContentView, not from the supplied inflater and container, so
     * subclasses can swap the layout. That layout must contain R.id.webView and
     * R.id.progress_web_setting, or the lookups below return null and the setup calls throw.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = this.createContentView();

        this.webView = rootView.findViewById(R.id.webView);
        // A plain client is set first so navigation started by the loads below stays inside the
        // WebView; createWebViewClient() replaces it further down.
        this.webView.setWebViewClient(new WebViewClient());
        this.webView.getSettings().setDomStorageEnabled(true);

        AutoLoginApi autoLoginApi = new AutoLoginApi(getContext());
        LoginPrefs loginPrefs = LoginPrefs.INSTANCE;
        // Today is formatted as day/month/year in one fixed time zone, so the daily check changes
        // at the same moment on every device whatever its own zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.JAPAN);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Helsinki"));
        String nowDate = simpleDateFormat.format(new Date());
        // On first run the stored value is absent, and nowDate never equals it, so the API path is
        // taken. When the stored string is yesterday's, the two strings also differ and auto login
        // runs again.
        String lastDate = loginPrefs.get(getContext(),"last_date_auto_login");
        // log in through the API only once a day
        if(!nowDate.equals(lastDate)){
            // Today's date is written only in onSuccess. Failures and errors load getUrl()
            // directly and leave the date unchanged, so the next onCreateView tries auto login
            // again. Each callback returns early when the fragment has no activity, so nothing is
            // loaded into a detached view.
            autoLoginApi.requestAutoLogin(getUrl(), new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (getActivity() == null) return;
                    getActivity().getApplicationContext();
                    // load the URL taken from the auto login response
                    webView.loadUrl(autoLoginApi.getLoginUrl(response));
                    //save
                    loginPrefs.put(MujiApplication.appContext,"last_date_auto_login",nowDate);
                }

                @Override
                public void onFailure(String code) {
                    if (getActivity() == null) return;
                    getUrl();
                    getActivity().getApplicationContext();
                    webView.loadUrl(getUrl());
                }

                @Override
                public void onError(int statusCode) {
                    if (getActivity() == null) return;
                    getUrl();
                    getActivity().getApplicationContext();
                    webView.loadUrl(getUrl());
                }
            });   // call request api
        }else{
            getActivity().getApplicationContext();
            // Auto login already succeeded today, so the page URL is loaded as is.
            webView.loadUrl(getUrl());

        }
        // With these two settings, pages that declare a viewport use its width, and other pages
        // are zoomed out to fit the screen width.
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.getSettings().setJavaScriptEnabled(true);

        WebUrlUtil.setUserAgent(getContext(),this.webView);

        this.webView.getSettings().getUserAgentString();

        this.progressBar = rootView.findViewById(R.id.progress_web_setting);
        // Shown at once so the first load displays progress; onPageFinished or onReceivedError
        // hides it.
        progressBar.setVisibility(View.VISIBLE);
        this.webView.setWebViewClient(createWebViewClient());

        // Hook called after the web view, its settings and the progress bar are in place, so
        // subclasses can use all of them.
        this.onContentReady();


        return rootView;
    }

    /**
     * Inflated without a parent, so the root's layout_* attributes take effect only once the
     * fragment container adds it. Overrides must keep the two view ids that onCreateView looks up.
     */
    public View createContentView() {
        return this.getActivity().getLayoutInflater().inflate(R.layout.webview, null);
    }

    /**
     * Loaded first, sent to auto login, and inspected by onReceivedHttpAuthRequest to pick
     * credentials. It is called many times, so it should return the same URL on each call.
     */
    public abstract String getUrl();

    /**
     * Subclasses override this to add URL handling, usually by extending WebFragmentClient.
     */
    public WebViewClient createWebViewClient() {
        return new WebFragmentClient();
    }

    public class WebFragmentClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();

            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

                // The dialer is started only when some app resolves ACTION_DIAL. The link is
                // consumed either way, so the WebView never tries to load a tel: URL.
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(intent);
                }
                return true;
            } else if (url.startsWith("mujipassport://signInWithApple")) {
                // switch the custom scheme to https so the query can be parsed
                String uri = url.replaceFirst("mujipassport", "https");
                okhttp3.HttpUrl query = okhttp3.HttpUrl.get(uri);
                Map<String, String> map = new HashMap<>();
                int size = query.querySize();

                // Parameters are copied into a map, so with a repeated name the last value wins.
                // For example, ?state=a&state=b stores b.
                for (int i = 0; i < size; i++) {
                    map.put(query.queryParameterName(i), query.queryParameterValue(i));
                    query.queryParameterName(i);
                    query.queryParameterValue(i);
                }

                // The mere presence of server_error, whatever its value, shows the error dialog.
                if (map.containsKey("server_error")) {
                    //error
                    showErrorDialog(WebFragment.this);
                } else {
                    // An error callback closes the activity quietly only when the returned state
                    // matches the stored state preference; otherwise the error dialog is shown.
                    if (map.containsKey("error")) {
                        String state = map.get("state");
                        if (!TextUtils.isEmpty(state)) {
                            String s = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("appleState", "");
                            // The conditional yields the stored value unchanged when it is
                            // non-empty and "" otherwise. Because state is non-empty here, a
                            // missing or empty stored state never matches.
                            if (state.equals(s == null || s.equals("") ? "" : s)) {
                                getActivity().finish();
                            } else {
                                showErrorDialog(WebFragment.this);
                            }
                        } else {
                            showErrorDialog(WebFragment.this);
                        }
                    } else {
                        String idToken = map.get("id_token");
                        String state = map.get("state");
                        // Success needs both id_token and state; if either is missing or empty,
                        // the error dialog is shown.
                        if (TextUtils.isEmpty(idToken) || TextUtils.isEmpty(state)) {
                            showErrorDialog(WebFragment.this);
                        } else {
                            String s = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("appleState", "");
                            if (state.equals(s == null || s.equals("") ? "" : s)) {
                                Intent intent = new Intent();
                                intent.putExtra("id_token", idToken);
                                // A matching state returns the token to the caller as the id_token
                                // extra with result code 1004, then closes the activity.
                                getActivity().setResult(1004, intent);
                                getActivity().finish();
                            } else {
                                String storedState = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("appleState", "");
                                if (storedState != null) {
                                    storedState.equals("");
                                }
                                showErrorDialog(WebFragment.this);
                            }
                        }
                    }

                }

                // The callback URL is consumed whatever the outcome, so the WebView never tries to
                // load the custom scheme.
                return true;
            }

            // Other links go on to the String form, as WebViewClient's own request form does, so
            // the page fragments' routing written in that form runs.
            return shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default implementation cancels the load on any SSL error.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Runs for each navigation, including redirects and link clicks, so the bar reappears
            // on every page change.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Page callbacks can arrive after the fragment's view is gone; the bar is hidden only
            // while the fragment still has an activity and a view.
            if (WebFragment.this.getActivity() != null && WebFragment.this.getView() != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning super's false lets the WebView load the URL itself; subclasses override
            // this overload to route pages.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            errorResponse.getStatusCode();
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The failed page is replaced with an empty document before the network-error alert,
            // so the WebView's own error page is not left showing. The alert is created without
            // request code 1005, so dismissing it does not finish the activity.
            webView.loadDataWithBaseURL(null, "<html><head></head><body></body></html>", "text/html", "UTF-8", null);

            AlertDialogFragment alertDialogFragment =
                    AlertDialogFragment.createWithTitleAndMessage(getString(R.string.network_error), getString(R.string.network_error_description));
            alertDialogFragment.showDialog(getFragmentManager());
            if (WebFragment.this.progressBar != null) {
                WebFragment.this.progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            String.valueOf(getUrl().contains("qa-site.example"));
            // Credentials are supplied only when the page URL contains the staging hotel domain
            // resource, or contains one of the two test hosts under the flavor check. Any other
            // challenge goes to the default handling, which cancels the request.
            boolean checkAuthUrl = (!"production".equals(BuildFlavor.PRODUCTION.getFlavor())
                    && (getUrl().contains("test-site.example") || getUrl().contains("qa-site.example")))
                    || getUrl().contains(getString(R.string.url_stage_hotel_domain));

            if (checkAuthUrl) {
                String id = null;
                String pass = null;

                // Checked in order, so a URL containing both the QA host and the hotel domain gets
                // the QA credentials. The last branch covers the remaining test host.
                if (getUrl().contains("qa-site.example")) {
                    id = getString(R.string.webview_test_basic_id);
                    pass = getString(R.string.webview_test_basic_pass);
                } else if (getUrl().contains(getString(R.string.url_stage_hotel_domain))) {
                    id = getString(R.string.hotel_auth_id);
                    pass = getString(R.string.hotel_auth_password);
                } else {
                    id = getString(R.string.basic_auth_id);
                    pass = getString(R.string.basic_auth_password);
                }

                handler.proceed(id, pass);
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }
    }

    /**
     * Empty hook for subclasses, called at the end of onCreateView.
     */
    public void onContentReady() {
    }

    @Override
    public void onButtonClicked(int requestCode, int whichButton) {
        // Only 1005, the code showErrorDialog registers, finishes the activity; other codes are
        // ignored.
        if (requestCode == 1005) {
            getActivity().finish();
        }
    }

    /**
     * Registers the fragment as the listener with request code 1005, which onButtonClicked turns
     * into finishing the activity. setCancelable(false) keeps the dialog from being dismissed by
     * back or outside taps without going through a button.
     */
    public static void showErrorDialog(WebFragment fragment) {
        AlertDialogFragment dialog = AlertDialogFragment.createWithMessage(fragment, 1005, fragment.getString(R.string.api_error_message_failed));
        dialog.setCancelable(false);
        dialog.showDialog(fragment.getFragmentManager());
    }
}
