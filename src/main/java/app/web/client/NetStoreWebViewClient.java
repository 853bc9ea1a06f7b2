/*
 * Drives the WebView of a NetStoreRegisterFragment. It turns the fragment's progress display on as
 * pages start and off as they finish, and answers HTTP auth challenges outside production. It also
 * replaces failed pages with a blank page plus an error dialog, and hands tel: links to the
 * dialer.
 */
package app.web.client;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.BuildFlavor;

import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.web.NetStoreRegisterFragment;

/**
 * WebViewClient for {@link NetStoreRegisterFragment}
 *
 * @see NetStoreLoginCallback
 */
public class NetStoreWebViewClient extends WebViewClient {

    public final NetStoreRegisterFragment fragment;

    public NetStoreWebViewClient(NetStoreRegisterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        //Skip if fragment is detached
        if (fragment.getActivity() == null || fragment.getView() == null) {
            return;
        }
        // Runs only while the fragment has both an activity and a view.
        NetStoreRegisterFragment.setProgressVisibleFor(fragment, fragment.getView(), false);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Unlike onPageFinished, this makes no detach check, so the fragment's view may be null
        // when it is passed on.
        NetStoreRegisterFragment.setProgressVisibleFor(fragment, fragment.getView(), true);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler handler, String host, String realm) {
        String flavor = BuildFlavor.PRODUCTION.getFlavor();
        // Builds other than production answer the challenge with credentials from string
        // resources; production leaves it to the default handling.
        if (!"production".equals(flavor)) {
            handler.proceed(fragment.getString(R.string.basic_auth_id), fragment.getString(R.string.basic_auth_password));
        } else {
            super.onReceivedHttpAuthRequest(webView, handler, host, realm);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Clear the failed page before showing the error dialog
        this.fragment.webView.loadDataWithBaseURL(null,"<html><head></head><body></body></html>","text/html","UTF-8", null);
        AlertDialogFragment.createWithTitleAndMessage(this.fragment.getString(R.string.network_error),
                this.fragment.getString(R.string.network_error_description))
                .showDialog(this.fragment.getFragmentManager());
        // Unlike the multiple-choice client, this also hides the progress display after the failed
        // page is blanked and the dialog is shown.
        fragment.setProgressVisible(fragment.getView(), false);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
        // tel: links never load in the WebView. true is returned even when no dialer can handle
        // the intent, in which case nothing happens.
        if (url.startsWith("tel:")) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            if (intent.resolveActivity(fragment.getContext().getPackageManager()) != null) {
                fragment.startActivity(intent);
            }
            return true;
        }
        // Other URLs keep the default decision.
        return super.shouldOverrideUrlLoading(webView, url);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // SSL errors go to the default handling, which cancels the load.
        super.onReceivedSslError(view, handler, error);
    }
}
