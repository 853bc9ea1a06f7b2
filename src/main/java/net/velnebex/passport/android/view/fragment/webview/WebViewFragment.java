/*
 * Base web fragment whose page URL is the "WEB_VIEW_URL" string argument, shown with a hidden
 * action bar and a back button.
 */
package net.velnebex.passport.android.view.fragment.webview;

import android.os.Bundle;

import net.velnebex.passport.android.fragment.common.WebFragment;

public class WebViewFragment extends WebFragment
{
    public String webViewUrl;

    @Override
    public void onPortraitReady() {
        this.hideActionBar();
        this.showBackButton();
    }

    @Override
    public String getUrl() {
        return this.webViewUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Needs arguments to be set; a missing key leaves the URL null.
        this.webViewUrl = this.getArguments().getString("WEB_VIEW_URL");
    }
}
