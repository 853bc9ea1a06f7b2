/*
 * Builds the shopping screen. It loads shopping page content and the user's recently viewed pages
 * through two loaders, and shows each content section only when its list has items. onCreate
 * creates the page loader, onCreateView binds the views, and onViewCreated starts both requests.
 * Their callbacks store results in pageInfo and recentlyViewedItems, then redraw through the
 * static updateViews and updateRecentlyViewed helpers. On error each callback falls back to its
 * loader's cached copy, and handleLoadFailure keeps one failure count shared by both loads. The
 * new-item button builds a web URL and opens it through navigateToWebView, which picks the
 * destination by page type.
 */
package net.velnebex.passport.android.view.fragment.shopping;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import androidx.navigation.NavController;

import app.api.PageHistoryApi;
import app.api.PagedLoader;
import app.api.ResponseCallback;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import app.api.shopping.ShoppingPageApi;
import app.image.CacheManager;
import app.image.RequestParams;
import app.model.analytics.AnalyticsParams;
import app.model.category.PageHistory;
import app.util.IdentityTracker;
import app.page.PageType;
import app.page.WebUrlUtil;
import app.shopping.card.CategoryCardAdapter;
import app.lib.core.common.view.shopping.card.CategoryListener;
import app.lib.core.common.view.shopping.card.CategoryNodeAdapter;
import app.lib.core.common.view.shopping.card.FeaturePagerAdapter;
import app.lib.core.common.view.shopping.card.FreeAreaAdapter;
import app.lib.core.common.view.shopping.card.MaintenanceAdapter;
import app.lib.core.common.view.shopping.card.MenuBannerAdapter;
import app.lib.core.common.view.shopping.card.PageIndicator;
import app.shopping.card.ProductAdapter;
import app.shopping.card.SearchResultAdapter;
import app.lib.core.common.view.shopping.card.ServiceAdapter;

import support.res.dimen.helper.TextBuilder;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.model.shopping.ShoppingPageInfo;
import net.velnebex.passport.android.view.helper.CustomNavHostFragment;

import org.json.JSONObject;

/**
 * Adds itself to MujiApplication's connection listeners in onCreate and removes itself in
 * onDestroy; the connection callback itself does nothing.
 */
public class ShoppingFragment extends MujiBaseFragment implements MujiApplication.ConnectionListener {

    /**
     * Set in onCreateView; handleLoadFailure finds the bottom view through it.
     */
    public View rootView;

    /**
     * Null until a load succeeds or a cached copy is used. While it is null, updateViews hides
     * every section. A failure with no cache leaves any earlier value in place.
     */
    public ShoppingPageInfo pageInfo;

    public RecyclerView cmsCategoryRecycler;
    public TextView cmsCategoryLabel;
    public TextView recentlyViewedLabel;
    public RecyclerView recentlyViewedRecycler;
    public TextView serviceLabel;
    public RecyclerView serviceRecycler;
    public RecyclerView menuAreaRecycler;
    public AppCompatButton newItemButton;

    /**
     * All of these views are assigned in onCreateView. updateViews and updateRecentlyViewed use
     * them without null checks, so those helpers may only run once the view exists.
     */
    public RecyclerView maintenanceRecycler;
    public ViewPager featureViewPager;
    public LinearLayout featureIndicator;
    public ViewPager serviceViewPager;
    public LinearLayout serviceIndicator;
    public RecyclerView freeAreaFirstRecycler;
    public RecyclerView freeAreaSecondRecycler;
    public RecyclerView freeAreaThirdRecycler;
    public TextView newItemLabel;
    public RecyclerView newItemRecycler;

    /**
     * Set from a successful history response or from the history loader's cache; read only by
     * updateRecentlyViewed.
     */
    public PageHistory recentlyViewedItems;

    /**
     * Replaced with a new loader on every onViewCreated, while pageInfoLoader is created once in
     * onCreate.
     */
    public PageHistoryApi recentlyViewedLoader;
    public ShoppingPageApi pageInfoLoader;

    /**
     * Shared by both loads and checked for exactly 2 in handleLoadFailure. onViewCreated resets it
     * to zero after both requests have been started.
     */
    public int failureCount = 0;

    /**
     * Handles the page info request. Success parses and shows the response, and may refresh the
     * cache. Error and failure fall back to the cached page info.
     */
    public ResponseCallback pageInfoListener = new ResponseCallback() {

        @Override
        public void onSuccess(final JSONObject response) {

            // pageInfo is built from the full response, before the maintenance list is removed
            // below.
            pageInfo = new ShoppingPageInfo(response);

            ShoppingPageApi loader = pageInfoLoader;
            // The cache key is built from the same saved auth params and page info URL that
            // onViewCreated used for the request.
            RequestParams params = new AuthParams(loader.context).buildSavedParams();
            String queryUrl = loader.buildQueryUrl(new ApiUrls(loader.context).getShoppingPageInfoUrl(), params);
            // The cache file is overwritten only when an entry for this URL already exists; when
            // none exists, nothing is written here.
            if (loader.loadCachedResponse(queryUrl) != null) {
                // メンテナンス情報はキャッシュに保存しない
                response.remove("maintenance_message_list");
                CacheManager.writeApiFile(loader.context, queryUrl, response.toString().getBytes());
                response.toString();
            }

            // Runs whether or not the cache was written.
            updateViews(ShoppingFragment.this);
        }

        @Override
        public void onError(int code) {

            // use stored cache if available
            if (pageInfoLoader.getShoppingPageInfo() != null) {
                // Uses the loader's stored page info instead. Its maintenance messages are
                // cleared, so updateViews hides the maintenance list for cached content.
                pageInfo = pageInfoLoader.getShoppingPageInfo();
                pageInfo.maintenanceMessages = null;
            } else {
                // No cache: this failure is counted, and pageInfo keeps its previous value. On a
                // first load that value is null, so updateViews hides all sections.
                handleLoadFailure(ShoppingFragment.this);
            }

            // Runs in both branches so the screen shows whichever state was chosen above.
            updateViews(ShoppingFragment.this);
        }


        @Override
        public void onFailure(final String url) {

            // use stored cache if available
            if (pageInfoLoader.getShoppingPageInfo() != null) {
                // Same cache fallback as onError, for the callback that reports the URL instead of
                // a code.
                pageInfo = pageInfoLoader.getShoppingPageInfo();
                pageInfo.maintenanceMessages = null;
            } else {
                handleLoadFailure(ShoppingFragment.this);
            }
            updateViews(ShoppingFragment.this);
        }
    };

    /**
     * Handles the history loader. Unlike the page listener, its success path always writes the
     * cache.
     */
    public PagedLoader.LoadListener recentlyViewedListener = new PagedLoader.LoadListener() {

        @Override
        public void onError(int code) {

            // On error, the loader's cached history is used when present.
            PageHistory cache = recentlyViewedLoader.getPageHistory();
            if (cache != null) {
                recentlyViewedItems = cache;
                updateRecentlyViewed(ShoppingFragment.this);
            } else {
                // No cache: the failure is counted and recentlyViewedItems keeps its previous
                // value. If that value is null, updateRecentlyViewed hides the label and the list.
                handleLoadFailure(ShoppingFragment.this);
            }

            updateRecentlyViewed(ShoppingFragment.this);
        }

        @Override
        public void onSuccess(JSONObject response) {

            recentlyViewedItems = new PageHistory(response);

            PageHistoryApi loader = recentlyViewedLoader;
            // A fresh parameter set from the loader is the base of the cache key.
            RequestParams params = loader.newParams();
            // 認証情報はキャッシュのキーに含めない
            params.params.remove("app_auth_key");
            // The timestamp is dropped as well, because a key that changes on every request would
            // never match an earlier entry.
            params.params.remove("app_timestamp");
            String queryUrl = loader.buildQueryUrl(loader.apiPath(), params);
            // Written on every success, with no check for an existing entry.
            CacheManager.writeApiFile(loader.context, queryUrl, response.toString().getBytes());
            response.toString();

            updateRecentlyViewed(ShoppingFragment.this);
        }

        @Override
        public void onFail(PagedLoader<?> loader) {

            // Same cache fallback as onError.
            PageHistory cache = recentlyViewedLoader.getPageHistory();
            if (cache != null) {
                recentlyViewedItems = cache;
                updateRecentlyViewed(ShoppingFragment.this);
            } else {
                handleLoadFailure(ShoppingFragment.this);
            }

            updateRecentlyViewed(ShoppingFragment.this);
        }
    };

    /**
     * Opens the new-product list in a web view through navigateToWebView.
     */
    public View.OnClickListener newItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {

            ShoppingFragment fragment = ShoppingFragment.this;
            Context context = fragment.getContext();

            StringBuilder urlBuilder = new StringBuilder();
            // getContext returns null when the fragment is not attached; the click then throws
            // instead of building a URL.
            if (context == null) {
                throw new IllegalArgumentException("parameter context must to be set");
            }
            // The URL is corporate domain + locale path + new product list path, appended directly
            // with no separators added here.
            urlBuilder.append(context.getString(R.string.url_corporate_domain));
            urlBuilder.append(WebUrlUtil.getLocalePath(context));
            urlBuilder.append(context.getString(R.string.url_new_product_list));

            String url = urlBuilder.toString();

            navigateToWebView(fragment, url);
        }
    };

    // カテゴリ選択時の処理は持たない
    public CategoryListener cmsCategoryListener = new CategoryListener() {};

    /**
     * Redraws every content section from instance.pageInfo. Each section follows one pattern: a
     * non-null, non-empty list makes the view visible and gives it a fresh adapter; otherwise the
     * view is set to GONE. Every page-info callback calls this, failures included, so it must
     * handle a null pageInfo. Recently viewed items are left to updateRecentlyViewed.
     */
    public static void updateViews(ShoppingFragment instance) {
       if (instance.pageInfo != null) {

           if (instance.pageInfo.maintenanceMessages != null
               && instance.pageInfo.maintenanceMessages.size() != 0) {
               instance.maintenanceRecycler.setVisibility(View.VISIBLE);
               // Disabling nested scrolling leaves scrolling to the enclosing layout instead of
               // the list.
               instance.maintenanceRecycler.setHasFixedSize(true);
               instance.maintenanceRecycler.setNestedScrollingEnabled(false);
               instance.maintenanceRecycler.setLayoutManager(new LinearLayoutManager(instance.getContext()));
               instance.maintenanceRecycler.setAdapter(new MaintenanceAdapter(instance.getContext(), instance.pageInfo.maintenanceMessages));
               // A new adapter is attached on each redraw, replacing any earlier one.
               instance.maintenanceRecycler.getAdapter().notifyDataSetChanged();
           } else {
               instance.maintenanceRecycler.setVisibility(View.GONE);
           }

           if(instance.pageInfo.specialArticles != null
            && instance.pageInfo.specialArticles.size() != 0) {
            instance.featureViewPager.setVisibility(View.VISIBLE);
            // The dot indicator shows only for two or more articles; a single article shows the
            // pager alone.
            if(instance.pageInfo.specialArticles.size() > 1) {
                instance.featureIndicator.setVisibility(View.VISIBLE);
            } else {
                instance.featureIndicator.setVisibility(View.GONE);
            }
            instance.featureViewPager.setAdapter(new FeaturePagerAdapter(instance.getContext(), instance.pageInfo.specialArticles));
            PageIndicator indicator = new PageIndicator(
                instance.getContext(),
                instance.featureIndicator,
                instance.featureViewPager,
                R.drawable.indicator_circle);
            // setup is called after pageCount is assigned, so it sees the current article count.
            indicator.pageCount = instance.pageInfo.specialArticles.size();
            indicator.setup();
           } else {
            instance.featureViewPager.setVisibility(View.GONE);
            instance.featureIndicator.setVisibility(View.GONE);
           }

           if (instance.pageInfo.searchResultLists != null
             && instance.pageInfo.searchResultLists.size() != 0) {
           instance.newItemLabel.setVisibility(View.VISIBLE);
           instance.newItemButton.setVisibility(View.VISIBLE);
           instance.newItemRecycler.setVisibility(View.VISIBLE);
           instance.newItemRecycler.setHasFixedSize(true);
           instance.newItemRecycler.setNestedScrollingEnabled(false);
           instance.newItemRecycler.setLayoutManager(new LinearLayoutManager(instance.getContext()));
           instance.newItemRecycler.setAdapter(new SearchResultAdapter(
               instance.getContext(), instance.getActivity(),  instance.pageInfo.searchResultLists));
           instance.newItemRecycler.getAdapter().notifyDataSetChanged();
           // The adapter is attached under a vertical manager, then that manager is replaced with
           // a horizontal one. The horizontal row is what stays in effect.
           instance.newItemRecycler.setLayoutManager(new LinearLayoutManager(instance.getContext(),
               LinearLayoutManager.HORIZONTAL, false));
           } else {
           instance.newItemLabel.setVisibility(View.GONE);
           instance.newItemButton.setVisibility(View.GONE);
           instance.newItemRecycler.setVisibility(View.GONE);
           }

           if (instance.pageInfo.freeAreaFirst != null
               && instance.pageInfo.freeAreaFirst.size() != 0) {
            instance.freeAreaFirstRecycler.setVisibility(View.VISIBLE);
            instance.freeAreaFirstRecycler.setHasFixedSize(true);
            instance.freeAreaFirstRecycler.setNestedScrollingEnabled(false);
            instance.freeAreaFirstRecycler.setLayoutManager(new LinearLayoutManager(instance.getContext()));
            instance.freeAreaFirstRecycler.setAdapter(new FreeAreaAdapter(instance.getContext(), instance.pageInfo.freeAreaFirst));
            instance.freeAreaFirstRecycler.getAdapter().notifyDataSetChanged();
            // Each free area gets a fixed height from its item count through setRecyclerHeight.
            instance.setRecyclerHeight(instance.freeAreaFirstRecycler, instance.pageInfo.freeAreaFirst.size());
           } else {
            instance.freeAreaFirstRecycler.setVisibility(View.GONE);
           }

            if (instance.pageInfo.menuBanners != null
              && instance.pageInfo.menuBanners.size() != 0) {
            instance.menuAreaRecycler.setVisibility(View.VISIBLE);
            instance.menuAreaRecycler.setHasFixedSize(true);
            instance.menuAreaRecycler.setNestedScrollingEnabled(false);
            instance.menuAreaRecycler.setLayoutManager(new LinearLayoutManager(instance.getContext()));
            instance.menuAreaRecycler.setAdapter(new MenuBannerAdapter(instance.getContext(), instance.pageInfo.menuBanners));
            instance.menuAreaRecycler.getAdapter().notifyDataSetChanged();

            // The height is count × (image height + item margin) + one trailing margin, where a
            // banner's height is its image (menu_area_image_height_normal) plus its title
            // (menu_area_text_height). For example, 3 banners with a 200px image, a 40px title and
            // a 16px margin give 3 × 256 + 16 = 784px.
            int count = instance.pageInfo.menuBanners.size();
            int recyclerItemMargin = instance.getResources().getDimensionPixelOffset(R.dimen.free_area_recycler_margin);
            int defaultHeight = instance.getResources().getDimensionPixelOffset(R.dimen.menu_area_image_height_normal);
            int imageHeight = TextBuilder.addDimension(instance, R.dimen.menu_area_text_height, defaultHeight);
            // The trailing margin reuses the same dimension as the per-item margin.
            int trailingMargin = instance.getResources().getDimensionPixelOffset(R.dimen.free_area_recycler_margin);
            ViewGroup.LayoutParams layoutParams = instance.menuAreaRecycler.getLayoutParams();
            layoutParams.height = count * (imageHeight + recyclerItemMargin) + trailingMargin;
            instance.menuAreaRecycler.setLayoutParams(layoutParams);
           } else {
            instance.menuAreaRecycler.setVisibility(View.GONE);
           }

           if (instance.pageInfo.freeAreaSecond != null
              && instance.pageInfo.freeAreaSecond.size() != 0) {
            instance.freeAreaSecondRecycler.setVisibility(View.VISIBLE);
            instance.freeAreaSecondRecycler.setHasFixedSize(true);
            instance.freeAreaSecondRecycler.setNestedScrollingEnabled(false);
            instance.freeAreaSecondRecycler.setLayoutManager(new LinearLayoutManager(instance.getContext()));
            instance.freeAreaSecondRecycler.setAdapter(new FreeAreaAdapter(instance.getContext(), instance.pageInfo.freeAreaSecond));
            instance.freeAreaSecondRecycler.getAdapter().notifyDataSetChanged();
            instance.setRecyclerHeight(instance.freeAreaSecondRecycler, instance.pageInfo.freeAreaSecond.size());
           } else {
            instance.freeAreaSecondRecycler.setVisibility(View.GONE);
           }

           if (instance.pageInfo.freeAreaThird != null
              && instance.pageInfo.freeAreaThird.size() != 0) {
            instance.freeAreaThirdRecycler.setVisibility(View.VISIBLE);
            instance.freeAreaThirdRecycler.setHasFixedSize(true);
            instance.freeAreaThirdRecycler.setNestedScrollingEnabled(false);
            instance.freeAreaThirdRecycler.setLayoutManager(new LinearLayoutManager(instance.getContext()));
            instance.freeAreaThirdRecycler.setAdapter(new FreeAreaAdapter(instance.getContext(), instance.pageInfo.freeAreaThird));
            instance.freeAreaThirdRecycler.getAdapter().notifyDataSetChanged();
            instance.setRecyclerHeight(instance.freeAreaThirdRecycler, instance.pageInfo.freeAreaThird.size());
           } else {
            instance.freeAreaThirdRecycler.setVisibility(View.GONE);
           }

           if(instance.pageInfo.serviceAdvertisings != null
                  && instance.pageInfo.serviceAdvertisings.size() != 0) {
            instance.serviceViewPager.setVisibility(View.VISIBLE);
            // Same rule as the feature pager: the indicator shows only when there are at least two
            // pages.
            if(instance.pageInfo.serviceAdvertisings.size() > 1) {
                instance.serviceIndicator.setVisibility(View.VISIBLE);
            } else {
                instance.serviceIndicator.setVisibility(View.GONE);
            }
            instance.serviceViewPager.setAdapter(new ServiceAdapter(instance.getContext(), instance.pageInfo.serviceAdvertisings));
            PageIndicator indicator = new PageIndicator(
                instance.getContext(),
                instance.serviceIndicator,
                instance.serviceViewPager,
                R.drawable.indicator_circle);
            indicator.pageCount = instance.pageInfo.serviceAdvertisings.size();
            indicator.setup();
           } else {
            instance.serviceViewPager.setVisibility(View.GONE);
            instance.serviceIndicator.setVisibility(View.GONE);
           }

           // CMSカテゴリーについての処理を以下行う
           if (instance.pageInfo.categoryNodes != null
                  && instance.pageInfo.categoryNodes.size() != 0) {
               // The label and the list are shown or hidden together.
               instance.cmsCategoryLabel.setVisibility(View.VISIBLE);
               instance.cmsCategoryRecycler.setVisibility(View.VISIBLE);
               instance.cmsCategoryRecycler.setHasFixedSize(true);
               instance.cmsCategoryRecycler.setNestedScrollingEnabled(false);
               instance.cmsCategoryRecycler.setLayoutManager(new LinearLayoutManager(instance.getContext()));
               instance.cmsCategoryRecycler.setAdapter(new CategoryNodeAdapter(
                   instance.getContext(), instance.pageInfo.categoryNodes,
                       instance.cmsCategoryListener));
               instance.cmsCategoryRecycler.getAdapter().notifyDataSetChanged();

               // CMSカテゴリのLabelの高さ
               int labelHeight = TextBuilder.addDimension(instance,
                       R.dimen.margin_bottom_normal,
                       TextBuilder.addDimension(instance,
                               R.dimen.margin_top_huge,
                               instance.getResources().getDimensionPixelOffset(R.dimen.font_size_specific_label)));
               // CMSカテゴリの画像の高さ
               int imageHeight = TextBuilder.addDimension(instance,
                       R.dimen.padding_left_small,
                       TextBuilder.addDimension(instance,
                               R.dimen.category_image_card_view_offset,
                               instance.getResources().getDimensionPixelOffset(R.dimen.category_image_card_view_height)));
               // CMSカテゴリ：各カテゴリの項目を2列で並べたときの行数の合計
               int numRows = 0;

               // Subcategories sit two per row, so each node adds ceil(n / 2) rows. For example, 5
               // subcategories give 5/2 + 5%2 = 2 + 1 = 3 rows, 4 give 2, and 0 give 0.
               for (int i = 0; i < instance.pageInfo.categoryNodes.size(); i++) {
                   numRows += instance.pageInfo.categoryNodes.get(i).subcategories.size() / 2 +
                             instance.pageInfo.categoryNodes.get(i).subcategories.size() % 2;
               }
               // CMSカテゴリの高さの合計値
               int allHeight = labelHeight * instance.pageInfo.categoryNodes.size()
                             + imageHeight * numRows;

               // Example: 2 nodes with 5 and 4 subcategories give 5 rows. With a 60px label height
               // and a 150px image height, the total is 2 × 60 + 5 × 150 = 870px. The cast below
               // needs the recycler's layout params to be ConstraintLayout params; any other type
               // throws ClassCastException.
               ViewGroup.LayoutParams layoutParams = instance.cmsCategoryRecycler.getLayoutParams();
               ConstraintLayout.LayoutParams constraintLayoutParams
                                 = (ConstraintLayout.LayoutParams) layoutParams;

               // Full width, with the computed height replacing whatever the layout declared.
               constraintLayoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
               constraintLayoutParams.height = allHeight;
               // 0: 親ビューに合わせる
               constraintLayoutParams.leftToLeft = 0;
               constraintLayoutParams.rightToRight = 0;
               // Anchors the list below the CMS label, so the two stay stacked whatever height was
               // computed.
               constraintLayoutParams.topToBottom = R.id.cms_category_label;

               instance.cmsCategoryRecycler.setLayoutParams(constraintLayoutParams);
           } else {
               instance.cmsCategoryLabel.setVisibility(View.GONE);
               instance.cmsCategoryRecycler.setVisibility(View.GONE);
           }

           // サービスリンクについての処理を以下に続ける
           if (instance.pageInfo.serviceLinks != null
                  && instance.pageInfo.serviceLinks.size() != 0) {
               instance.serviceLabel.setVisibility(View.VISIBLE);
               instance.serviceRecycler.setVisibility(View.VISIBLE);
               instance.serviceRecycler.setHasFixedSize(true);
               instance.serviceRecycler.setNestedScrollingEnabled(false);
               // A two-column grid; unlike the sections above, no explicit height is set here.
               instance.serviceRecycler.setLayoutManager(new GridLayoutManager(instance.getContext(), 2));
               instance.serviceRecycler.setAdapter(new CategoryCardAdapter(
                       instance.getContext(), instance.pageInfo.serviceLinks));
               instance.serviceRecycler.getAdapter().notifyDataSetChanged();

           } else {
               instance.serviceLabel.setVisibility(View.GONE);
               instance.serviceRecycler.setVisibility(View.GONE);
           }

       } else {

           // No page info at all: the listed sections are hidden.
           instance.cmsCategoryLabel.setVisibility(View.GONE);
           instance.cmsCategoryRecycler.setVisibility(View.GONE);
           instance.serviceLabel.setVisibility(View.GONE);
           instance.serviceRecycler.setVisibility(View.GONE);
           instance.maintenanceRecycler.setVisibility(View.GONE);
           instance.featureViewPager.setVisibility(View.GONE);
           instance.freeAreaFirstRecycler.setVisibility(View.GONE);
           instance.menuAreaRecycler.setVisibility(View.GONE);
           instance.freeAreaSecondRecycler.setVisibility(View.GONE);
           instance.freeAreaThirdRecycler.setVisibility(View.GONE);
           instance.serviceViewPager.setVisibility(View.GONE);
           instance.newItemLabel.setVisibility(View.GONE);
           instance.newItemButton.setVisibility(View.GONE);
           instance.newItemRecycler.setVisibility(View.GONE);
       }
    }

    /**
     * Both listeners call this only when no cached data is available. The alert shows and the
     * bottom view hides only when the count reaches exactly 2. A third failure passes the check
     * without doing anything more.
     */
    public static void handleLoadFailure(ShoppingFragment instance) {
        instance.failureCount++;
        if (instance.failureCount == 2) {
            String message = instance.getString(R.string.api_error_message_failed_get_data);
            instance.showAlert(message);

           // 両方の読み込みに失敗したときbottombarを消す
           View view = instance.rootView.findViewById(R.id.shopping_fragment_bottom_view);
           view.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the recently viewed row only when there is at least one page. pages is read without a
     * null check, so it must be non-null whenever recentlyViewedItems is.
     */
    public static void updateRecentlyViewed(ShoppingFragment instance) {

        if (instance.recentlyViewedItems == null
            || instance.recentlyViewedItems.pages.size() == 0) {

            instance.recentlyViewedLabel.setVisibility(View.GONE);
            instance.recentlyViewedRecycler.setVisibility(View.GONE);

        } else {

           instance.recentlyViewedLabel.setVisibility(View.VISIBLE);
           instance.recentlyViewedRecycler.setVisibility(View.VISIBLE);
           instance.recentlyViewedRecycler.setHasFixedSize(true);
           instance.recentlyViewedRecycler.setNestedScrollingEnabled(false);
           instance.recentlyViewedRecycler.setLayoutManager(new LinearLayoutManager(instance.getContext()));
           instance.recentlyViewedRecycler.setAdapter(new ProductAdapter(
              instance.getContext(),
              instance.getActivity(),
              instance.recentlyViewedItems.pages));
           instance.recentlyViewedRecycler.getAdapter().notifyDataSetChanged();
           // As with new items, the vertical manager used while attaching is replaced by a
           // horizontal one.
           instance.recentlyViewedRecycler.setLayoutManager(new LinearLayoutManager(
              instance.getContext(),
              LinearLayoutManager.HORIZONTAL, false));
        }
    }

    /**
     * Chooses a navigation action from the page type that WebUrlUtil resolves for the URL, and
     * passes the URL as web_view_url.
     */
    public static void navigateToWebView(ShoppingFragment instance, final String url) {

        // Needs an attached activity whose nav_host_fragment is a CustomNavHostFragment; otherwise
        // the cast or the dereference fails.
        CustomNavHostFragment m = (CustomNavHostFragment) instance.getActivity()
                .getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        NavController navController = m.getNavController();
        int type = WebUrlUtil.resolvePageType(instance.getContext(), url);

        if (url == null) {
            throw new IllegalArgumentException("Argument \"web_view_url\" is marked as non-null but was passed a null value.");
        }
        Bundle arguments = new Bundle();
        arguments.putString("web_view_url", url);

        // Product detail gets a share_title argument, always null here.
        if (PageType.ProductDetail.getType() == type) {

            arguments.putString("share_title", null);

            navController.navigate(R.id.action_shopping_fragment_to_product_detail_web_view, arguments, null);

        } else if (PageType.ProductList.getType() == type) {

            navController.navigate(R.id.action_shopping_fragment_to_product_list_web_view, arguments, null);

        } else if (PageType.OtherDetail.getType() == type) {

            // Other detail pages also get share_url, set to the page URL itself.
            arguments.putString("share_title", null);
            arguments.putString("share_url", url);

            navController.navigate(R.id.action_shopping_fragment_to_other_detail_web_view, arguments, null);

        } else if (PageType.OtherList.getType() == type) {

            navController.navigate(R.id.action_shopping_fragment_to_other_list_web_view, arguments, null);

        } else {

            // Any unrecognised type uses the same action as OtherList.
            navController.navigate(R.id.action_shopping_fragment_to_other_list_web_view, arguments, null);

        }
    }

    /*
     * Life Cycle
     */

    @Override
    public void onConnectionChanged(boolean visible) {
    }

    /**
     * Creates the page loader here so it exists before onViewCreated starts the request.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener collection is static and application-wide, so this registration must be
        // undone in onDestroy.
        MujiApplication.connectionListeners.add(this);

        Context context = this.getContext();
        this.pageInfoLoader = new ShoppingPageApi(context);
    }

    @Override
    public void onDestroy() {
        // Removing the fragment before super.onDestroy keeps the shared collection from holding a
        // destroyed fragment.
        MujiApplication.connectionListeners.remove(this);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the returned view itself.
        this.rootView = inflater.inflate(
            R.layout.fragment_shopping, container, false);

        // Each view field that the static update helpers use is bound here, in one pass.
        this.maintenanceRecycler = rootView.findViewById(R.id.maintenance_recycler);
        this.featureViewPager = rootView.findViewById(R.id.feature_area);
        this.featureIndicator = rootView.findViewById(R.id.feature_area_indicator);
        this.freeAreaFirstRecycler = rootView.findViewById(R.id.free_area_first_recycler);

        this.newItemLabel = rootView.findViewById(R.id.shopping_new_item_label);
        this.newItemButton = rootView.findViewById(R.id.shopping_new_item_button);
        this.newItemRecycler = rootView.findViewById(R.id.new_item_area_recycler);
        this.menuAreaRecycler = rootView.findViewById(R.id.menu_area_recycler);

        this.cmsCategoryLabel = rootView.findViewById(R.id.cms_category_label);
        this.cmsCategoryRecycler = rootView.findViewById(R.id.cms_category_recycler);
        this.freeAreaSecondRecycler = rootView.findViewById(R.id.free_area_second_recycler);

        this.recentlyViewedLabel = rootView.findViewById(R.id.shopping_recently_viewed_item_label);
        this.recentlyViewedRecycler = rootView.findViewById(R.id.recently_viewed_item_area_recycler);
        this.freeAreaThirdRecycler = rootView.findViewById(R.id.free_area_third_recycler);

        this.serviceViewPager = rootView.findViewById(R.id.service_area);
        this.serviceIndicator = rootView.findViewById(R.id.service_area_indicator);
        this.serviceLabel = rootView.findViewById(R.id.shopping_service_label);
        this.serviceRecycler = rootView.findViewById(R.id.shopping_service_recycler);


        return this.rootView;
    }

    @Override
    public void onResume() {
        // Reports a page view with the shopping page name on every resume, before super.onResume.
        Context context = this.getContext();

        //トラッキング
        IdentityTracker tracker = new IdentityTracker(context);
        FragmentActivity activity = this.getActivity();
        String name = this.getString(R.string.page_name_shopping);
        tracker.trackState(activity, name, new AnalyticsParams());
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // ショッピングページ情報の読み込み開始
        ShoppingPageApi loader = this.pageInfoLoader;
        ResponseCallback listener = this.pageInfoListener;
        RequestParams params = new AuthParams(loader.context).buildSavedParams();
        // Results arrive later through pageInfoListener; a non-null return value is handled right
        // away below.
        JSONObject result = loader.sendRequest(new ApiUrls(loader.context).getShoppingPageInfoUrl(), listener, params, true);
        // すぐに返された結果があれば反映する
        if (result != null && listener != null) {
            // The immediate result takes the same onSuccess path as a later reply, including the
            // cache refresh.
            listener.onSuccess(result);
        }

        this.newItemButton.setOnClickListener(this.newItemClickListener);

        // A new history loader per view. Its listener is set before fetchPage so that the results
        // reach recentlyViewedListener.
        PageHistoryApi historyLoader = new PageHistoryApi(this.getContext());
        this.recentlyViewedLoader = historyLoader;
        historyLoader.listener = this.recentlyViewedListener;
        recentlyViewedLoader.fetchPage();

        // The reset runs after both requests are started, so each view starts counting toward the
        // two-failure alert from zero.
        this.failureCount = 0;
    }

    @Override
    public void onPortraitReady() {
        // Hides the action bar, shows the left button and sets the product title as the action bar
        // title.
        hideActionBar();
        showLeftButton();

        String title = this.getString(R.string.product_title);
        setActionBarTitle(title);
    }

    /**
     * Sizes a recycler for count items, each of the normal menu image height plus a margin, with
     * one trailing margin after the last. Unlike the menu banner area, no title height is added.
     * For example, 2 items with a 200px image and a 16px margin give 2 × (200 + 16) + 16 = 448px.
     * getResources needs an attached fragment.
     */
    public final void setRecyclerHeight(final RecyclerView recycler, final int count) {

        int defaultHeight = this.getResources().getDimensionPixelOffset(R.dimen.menu_area_image_height_normal);
        // The image height is the plain dimension, with no text height added.
        int imageHeight = defaultHeight;

        int recyclerItemMargin = this.getResources().getDimensionPixelOffset(R.dimen.free_area_recycler_margin);
        int trailingMargin = this.getResources().getDimensionPixelOffset(R.dimen.free_area_recycler_margin);

        ViewGroup.LayoutParams layoutParams = recycler.getLayoutParams();
        // With count 0 the height is just the trailing margin, though callers pass only non-empty
        // lists.
        layoutParams.height = count * (imageHeight + recyclerItemMargin) + trailingMargin;
        recycler.setLayoutParams(layoutParams);
    }

}
