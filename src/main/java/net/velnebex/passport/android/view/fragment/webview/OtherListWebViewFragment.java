/*
 * Shows a list page in a WebView and, when hosted in MainActivity, sends taps on detail links out
 * to a separate WebViewActivity. Its start URL comes from the required "web_view_url" argument,
 * which onCreate reads and checks by hand. Back presses walk the WebView history and reset the
 * action bar for the previous page. Once the history is empty, they pop the navigation back stack.
 */
package net.velnebex.passport.android.view.fragment.webview;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.navigation.fragment.NavHostFragment;

import app.page.WebUrlUtil;
import app.page.PageType;

import app.core.common.main.ui.nav.args.OtherListArgs;
import app.ui.BackPressHandler;

import java.util.HashMap;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.WebFragment;
import net.velnebex.passport.android.view.activity.WebViewActivity;

public class OtherListWebViewFragment extends WebFragment implements BackPressHandler
{
    public String webViewUrl;

    public static void openProductListUrl(OtherListWebViewFragment fragment) {
        fragment.hideActionBar();
        fragment.showBackButton();
    }

    /**
     * Used for any page that is neither a list nor a detail page; it gives the same bar state as
     * openProductListUrl.
     */
    public static void openOtherDetailUrl(OtherListWebViewFragment fragment) {
        fragment.hideActionBar();
        fragment.showBackButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();

        // The map only carries the checked URL through to webViewUrl.
        HashMap<String,Object> map = new HashMap<>();
        // Sets the bundle's class loader to the one that loaded OtherListArgs before any value is
        // read.
        bundle.setClassLoader(OtherListArgs.class.getClassLoader());
        String url;
        // A missing key and a null value each throw IllegalArgumentException, so the fragment
        // cannot be created without a non-null URL.
        if (!bundle.containsKey("web_view_url")) {
            throw new IllegalArgumentException("Required argument \"web_view_url\" is missing and does not have an android:defaultValue");
        }
        else {
            url = bundle.getString("web_view_url");
        }

        if (url == null) {
            throw new IllegalArgumentException("Argument \"web_view_url\" is marked as non-null but was passed a null value.");
        }
        else {
            map.put("web_view_url",url);
        }

        webViewUrl = (String)map.get("web_view_url");
    }

    /**
     * Returns true in every case, consuming the back press. With no WebView history, it pops the
     * nav controller's stack and the nav host's child fragment stack.
     */
    @Override
    public boolean handleBackPressed()
    {
        if (this.webView != null && this.webView.canGoBack()) {
            if (this.getActivity() instanceof MainActivity) {
                WebBackForwardList list = this.webView.copyBackForwardList();
                // canGoBack guarantees an earlier history entry, so the current index minus one is
                // at least zero.
                String url = list.getItemAtIndex(list.getCurrentIndex() - 1).getUrl();
                int type = WebUrlUtil.resolvePageType(this.getContext(), url);
                if (PageType.ProductList.getType() == type) {
                    this.hideActionBar();
                    this.showBackButton();
                }
                else {
                    // Goes through onPortraitReady, so a subclass override decides the bar for any
                    // page other than a product list.
                    this.onPortraitReady();
                }
            }
            this.webView.goBack();
        }
        else if (this.getActivity() != null) {
                NavHostFragment navHost = (NavHostFragment) this.getActivity().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
                if (navHost != null) {
                    navHost.getNavController().popBackStack();
                    navHost.getChildFragmentManager().popBackStack();
                }
            }
        return true;
    }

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
    public WebViewClient createWebViewClient() {
        return new OtherListUrlClient();
    }

    /**
     * Acts only in MainActivity. Product detail and other detail links stop the current load and
     * open WebViewActivity with the link URL; the other-detail intent also passes the URL as its
     * last argument. List links and remaining links only adjust the action bar, and the superclass
     * decision is returned in every case.
     */
    public class OtherListUrlClient extends WebFragmentClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String requestUrl) {
            if (OtherListWebViewFragment.this.getActivity() instanceof MainActivity) {
                final int pageType = WebUrlUtil.resolvePageType(OtherListWebViewFragment.this.getContext(), requestUrl);
                if (PageType.ProductDetail.getType() == pageType) {
                    view.stopLoading();
                    OtherListWebViewFragment.this.getContext().startActivity(WebViewActivity.newWebViewIntent(OtherListWebViewFragment.this.getContext(), requestUrl, null, null));
                }
                else if (PageType.OtherDetail.getType() == pageType) {
                    view.stopLoading();
                    OtherListWebViewFragment.this.getContext().startActivity(WebViewActivity.newWebViewIntent(OtherListWebViewFragment.this.getContext(), requestUrl, null, requestUrl));
                }
                else if (PageType.ProductList.getType() == pageType) {
                    OtherListWebViewFragment.openProductListUrl(OtherListWebViewFragment.this);
                }
                else {
                    OtherListWebViewFragment.openOtherDetailUrl(OtherListWebViewFragment.this);
                }
            }
            return super.shouldOverrideUrlLoading(view, requestUrl);
        }
    }
}
