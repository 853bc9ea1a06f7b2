/*
 * Shows a detail page in a WebView and keeps the action bar in step with the kind of page the user
 * moves to. The navigation arguments give the start URL, item code and shop code, and the bundle
 * may carry a parcelable shop. When a shop is present, each resume reloads the favourite stores,
 * and the result comes back through requestListener. Link taps are classified by
 * WebUrlUtil.resolvePageType and change the bar only inside WebViewActivity. Back presses first
 * walk the WebView history and then pop the navigation back stack.
 */
package net.velnebex.passport.android.view.fragment.webview;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.navigation.fragment.NavHostFragment;

import app.api.FavoriteStoreApi;
import app.api.PagedLoader;
import app.page.WebUrlUtil;
import app.page.PageType;

import app.core.common.main.ui.nav.args.OtherDetailArgs;
import app.ui.BackPressHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.WebFragment;
import net.velnebex.passport.android.model.FavoriteStore;
import net.velnebex.passport.android.model.Shop;
import net.velnebex.passport.android.view.activity.WebViewActivity;

import org.json.JSONObject;

public class OtherDetailWebViewFragment extends WebFragment implements BackPressHandler {

    /**
     * Start URL returned by getUrl; set in onCreate from the navigation arguments.
     */
    public String webViewUrl;
    public String itemCode;
    public String shopCode;
    public Shop shop;
    public FavoriteStoreApi favoriteManager;

    /**
     * Sets the action bar for a product detail page: it is hidden, the back button is shown and
     * setupActionBar runs, in that order.
     */
    public static void openProductDetailUrl(OtherDetailWebViewFragment fragment, String path, String url) {
        fragment.hideActionBar();
        fragment.showBackButton();
        fragment.setupActionBar();
    }

    public static void openOtherDetailUrl(OtherDetailWebViewFragment fragment, String path, String url) {
        fragment.hideActionBar();
        fragment.showBackButton();
        fragment.setupActionBar();
    }

    /**
     * Product list pages get the same bar handling as the detail pages, except that setupActionBar
     * is not called.
     */
    public static void openProductListUrl(OtherDetailWebViewFragment fragment) {
        fragment.hideActionBar();
        fragment.showBackButton();
    }

    public static void openOtherUrl(OtherDetailWebViewFragment fragment) {
        fragment.hideActionBar();
        fragment.showBackButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = this.getArguments();
        // OtherDetailArgs.fromBundle is applied once per field, and each call reads the same
        // bundle.
        this.webViewUrl = OtherDetailArgs.fromBundle(this.getArguments()).getWebViewUrl();
        this.itemCode = OtherDetailArgs.fromBundle(this.getArguments()).getItemCode();
        this.shopCode = OtherDetailArgs.fromBundle(this.getArguments()).getShopCode();
        this.favoriteManager = new FavoriteStoreApi(this.getContext());
        this.favoriteManager.listener = this.requestListener;
        // The shop is optional; when it is absent it stays null and onResume skips the favourites
        // reload.
        this.shop = bundle.containsKey("SHOP_INFO") ? ((Shop) bundle.getParcelable("SHOP_INFO")) : null;
    }

    /**
     * Always returns true, so the back press is consumed here. If the WebView has history, it goes
     * back one page, first setting the action bar for that page when hosted in MainActivity.
     * Otherwise it pops both the nav controller's back stack and the nav host's child fragment
     * stack.
     */
    @Override
    public boolean handleBackPressed()
    {
        if (this.webView != null && this.webView.canGoBack()) {
            if (this.getActivity() instanceof MainActivity) {
                WebBackForwardList list = this.webView.copyBackForwardList();
                // canGoBack is true here, so the current index is at least 1 and the entry before
                // it is the previous page; with a current index of 2, the URL at index 1 is
                // classified.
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
                    this.setupActionBar();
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
        return new OtherDetailUrlClient();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.shop != null) {
            // The reload runs only when a shop was passed; its result arrives in
            // requestListener.onSuccess.
            this.favoriteManager.reload();
        }
    }

    public PagedLoader.LoadListener requestListener = new PagedLoader.LoadListener() {
        @Override
        public void onSuccess(final JSONObject response) {

            List<FavoriteStore> stores = OtherDetailWebViewFragment.this.favoriteManager.getFavoriteStores();
            // Null or empty favourites end the handler without looking at the shop.
            if (stores == null || stores.size() == 0) {
                return;
            }
            // Looks for the shown shop among the favourites; the match is not used further.
            for (final FavoriteStore favoriteStore : stores) {
                // Relies on shop being set, which holds for reloads started from onResume because
                // those run only when shop is non-null.
                if (OtherDetailWebViewFragment.this.shop.shopCode.equals(favoriteStore.shopCode)) {
                    break;
                }
            }
        }

        @Override
        public void onFail(final PagedLoader<?> pagedLoader) {
        }

        @Override
        public void onError(final int n) {
        }
    };

    /**
     * Runs the page-type check only when the fragment sits in WebViewActivity. In any host it then
     * returns the superclass decision, so these branches adjust the action bar but never stop or
     * redirect the load themselves.
     */
    public class OtherDetailUrlClient extends WebFragmentClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String requestUrl) {
            if (OtherDetailWebViewFragment.this.getActivity() instanceof WebViewActivity) {
                final int pageType = WebUrlUtil.resolvePageType(OtherDetailWebViewFragment.this.getContext(), requestUrl);
                if (PageType.ProductDetail.getType() == pageType) {
                    try {
                        // A malformed URL is caught and ignored, leaving the action bar as it was
                        // while loading continues through the superclass decision.
                        final URL url = new URL(requestUrl);
                        OtherDetailWebViewFragment.openProductDetailUrl(OtherDetailWebViewFragment.this, url.getFile(), requestUrl);
                    }
                    catch (MalformedURLException ex) {
                    }
                }
                else if (PageType.OtherDetail.getType() == pageType) {
                    try {
                        final URL url = new URL(requestUrl);
                        OtherDetailWebViewFragment.openOtherDetailUrl(OtherDetailWebViewFragment.this, url.getFile(), requestUrl);
                    }
                    catch (MalformedURLException ex) {
                    }
                }
                else if (PageType.ProductList.getType() == pageType) {
                    OtherDetailWebViewFragment.openProductListUrl(OtherDetailWebViewFragment.this);
                }
                else {
                    OtherDetailWebViewFragment.openOtherUrl(OtherDetailWebViewFragment.this);
                }
            }
            return super.shouldOverrideUrlLoading(view, requestUrl);
        }
    }

}
