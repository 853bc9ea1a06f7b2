/*
 * Shows a product detail page in a WebView and adjusts the action bar to the kind of page being
 * shown. onCreate takes the start URL and product code from ProductDetailArgs. Link taps are
 * classified by WebUrlUtil.resolvePageType and change the bar only when hosted in WebViewActivity.
 * Back presses go through the WebView history, resetting the bar in MainActivity, and then pop the
 * navigation back stack.
 */
package net.velnebex.passport.android.view.fragment.webview;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.navigation.fragment.NavHostFragment;

import app.page.WebUrlUtil;
import app.page.PageType;

import app.core.common.main.ui.nav.args.ProductDetailArgs;
import app.ui.BackPressHandler;

import java.net.MalformedURLException;
import java.net.URL;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.WebFragment;
import net.velnebex.passport.android.view.activity.WebViewActivity;

public class ProductDetailWebViewFragment extends WebFragment implements BackPressHandler {
    public String webViewUrl;
    public String productCode;

    /**
     * Detail pages get the full bar setup: hidden bar, back button, then setupActionBar.
     */
    public static void openProductDetailUrl(ProductDetailWebViewFragment fragment, String path, String url) {
        fragment.hideActionBar();
        fragment.showBackButton();
        fragment.setupActionBar();
    }

    public static void openOtherDetailUrl(ProductDetailWebViewFragment fragment, String path, String url) {
        fragment.hideActionBar();
        fragment.showBackButton();
        fragment.setupActionBar();
    }

    /**
     * List pages and other pages skip setupActionBar.
     */
    public static void openProductListUrl(ProductDetailWebViewFragment fragment) {
        fragment.hideActionBar();
        fragment.showBackButton();
    }

    public static void openOtherUrl(ProductDetailWebViewFragment fragment) {
        fragment.hideActionBar();
        fragment.showBackButton();
    }

    /**
     * Always returns true. With WebView history, it goes back one page, first setting the bar for
     * that page when hosted in MainActivity. Without history, and when an activity is attached, it
     * pops the nav controller's stack and the nav host's child fragment stack.
     */
    @Override
    public boolean handleBackPressed()
    {
        if (this.webView != null && this.webView.canGoBack()) {
            if (this.getActivity() instanceof MainActivity) {
                WebBackForwardList list = this.webView.copyBackForwardList();
                // canGoBack means a previous entry exists, so the current index minus one is at
                // least zero; with a current index of 3, the entry at 2 is classified.
                String url = list.getItemAtIndex(list.getCurrentIndex() - 1).getUrl();
                int type = WebUrlUtil.resolvePageType(this.getContext(), url);
                if (PageType.ProductDetail.getType() == type) {
                        this.hideActionBar();
                        this.showBackButton();
                    this.setupActionBar();
                }
                    else if (PageType.ProductList.getType() == type) {
                        this.hideActionBar();
                        this.showBackButton();
                    }
                        else if (PageType.OtherDetail.getType() == type) {
                                this.hideActionBar();
                                this.showBackButton();
                                this.setupActionBar();
                            }
                    else {
                        this.hideActionBar();
                        this.showBackButton();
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
        this.setupActionBar();
    }

    @Override
    public String getUrl() {
        return this.webViewUrl;
    }

    @Override
    public WebViewClient createWebViewClient() {
        return new ProductDetailUrlClient();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each field reads the arguments through a separate ProductDetailArgs.fromBundle call on
        // the same bundle.
        this.webViewUrl = ProductDetailArgs.fromBundle(this.getArguments()).getWebViewUrl();
        this.productCode = ProductDetailArgs.fromBundle(this.getArguments()).getProductCode();
    }

    /**
     * Classifies links only when the fragment is in WebViewActivity and returns the superclass
     * decision in every host, so its branches change the action bar but not whether the page
     * loads.
     */
    public class ProductDetailUrlClient extends WebFragmentClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String requestUrl) {
            if (ProductDetailWebViewFragment.this.getActivity() instanceof WebViewActivity) {
                final int pageType = WebUrlUtil.resolvePageType(ProductDetailWebViewFragment.this.getContext(), requestUrl);
                if (PageType.ProductDetail.getType() == pageType) {
                    try {
                        // If the URL cannot be parsed, the exception is swallowed and the bar is
                        // left unchanged.
                        final URL url = new URL(requestUrl);
                        ProductDetailWebViewFragment.openProductDetailUrl(ProductDetailWebViewFragment.this, url.getFile(), requestUrl);
                    }
                    catch (MalformedURLException ex) {
                    }
                }
                else if (PageType.OtherDetail.getType() == pageType) {
                    try {
                        final URL url = new URL(requestUrl);
                        ProductDetailWebViewFragment.openOtherDetailUrl(ProductDetailWebViewFragment.this, url.getFile(), requestUrl);
                    }
                    catch (MalformedURLException ex) {
                    }
                }
                else if (PageType.ProductList.getType() == pageType) {
                    ProductDetailWebViewFragment.openProductListUrl(ProductDetailWebViewFragment.this);
                }
                else {
                    ProductDetailWebViewFragment.openOtherUrl(ProductDetailWebViewFragment.this);
                }
            }
            return super.shouldOverrideUrlLoading(view, requestUrl);
        }
    }
}
