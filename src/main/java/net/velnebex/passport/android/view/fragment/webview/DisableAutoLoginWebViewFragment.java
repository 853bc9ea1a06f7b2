/*
 * Shows a web page in a fragment that builds its own view: it inflates the content view,
 * configures the WebView for DOM storage, wide viewport, overview mode and JavaScript, sets the
 * user agent and loads the URL in webViewUrl. WebViewFragment reads that URL from the
 * "WEB_VIEW_URL" argument. The method ends by calling onContentReady and returning the inflated
 * view.
 */
package net.velnebex.passport.android.view.fragment.webview;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.page.WebUrlUtil;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.WebFragment;

public class DisableAutoLoginWebViewFragment extends WebViewFragment {
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View view = this.createContentView();
        this.webView = (WebView) view.findViewById(R.id.webView);
        this.webView.setWebViewClient(new WebViewClient());
        this.webView.loadUrl(this.webViewUrl);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.getSettings().setJavaScriptEnabled(true);
        WebUrlUtil.setUserAgent(getContext(), this.webView);
        this.progressBar = (ProgressBar)view.findViewById(R.id.progress_web_setting);
        // The progress bar shows while the page loads.
        this.progressBar.setVisibility(View.VISIBLE);
        // Replaces the plain WebViewClient set earlier, so navigation from here on goes through
        // WebFragment's client.
        this.webView.setWebViewClient(new WebFragment.WebFragmentClient());
        this.onContentReady();
        return view;
    }
}
