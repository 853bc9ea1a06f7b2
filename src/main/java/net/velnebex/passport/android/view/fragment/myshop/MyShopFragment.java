/*
 * Runs the "my shop" screen: it loads the favorite stores, then nearby info digests and store
 * events for their shop codes, then a page of news, and draws everything from the loaders' cached
 * items. The calls form one chain: favoriteStoreManager.reload leads to favoriteStoreCallback,
 * then loadFavoriteProducts, favoriteProductCallback, loadOtherProducts, otherProductCallback,
 * loadNews and finally newsCallback. On the first news result, splitNews and setupRecyclerView
 * build the adapter, and later pages are appended in place. Failures are counted in pendingCount,
 * which both triggers the alert and blocks paging. A push "target" argument instead fetches one
 * news detail, and clicks on items open web views picked by page type.
 */
package net.velnebex.passport.android.view.fragment.myshop;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.navigation.Navigation;

import androidx.navigation.NavController;

import app.util.DebugLog;

import app.api.FavoriteStoreApi;
import app.api.ListenerApi;
import app.api.NewsDetailCallback;
import app.api.PagedLoader;
import app.net.myshop.NearByDigestRequest;
import app.net.myshop.NewsListRequest;
import app.net.myshop.StoreEventRequest;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import app.model.analytics.AnalyticsParams;
import app.model.home.HomeContent;
import app.image.RequestParams;
import app.util.IdentityTracker;
import app.page.PageType;
import app.page.WebUrlUtil;
import app.myshop.home.MyShopAdapter;
import app.myshop.home.MyShopCallback;
import app.myshop.home.MyShopNewsHandler;
import app.myshop.home.MyShopSection;
import app.myshop.home.NewsAdapter;
import myshop.nav.MyShopFragmentArgs;
import myshop.nav.MyShopFragmentHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.dialog.LocationConfirmDialigFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.model.FavoriteStore;
import net.velnebex.passport.android.model.News;

import org.json.JSONObject;

public class MyShopFragment extends MujiBaseFragment implements LocationConfirmDialigFragment.LocationConfirmListener {

    /**
     * Starts the load chain; every result of reload lands in favoriteStoreCallback. It is
     * replaced, together with the three loaders below, by each initLoaders call.
     */
    public FavoriteStoreApi favoriteStoreManager;
    public NewsListRequest newsLoader;
    public NearByDigestRequest favoriteProductLoader;
    public StoreEventRequest otherProductLoader;
    public ListenerApi apiClient;
    public MyShopAdapter adapter;

    /**
     * Shop codes of the favorite stores, passed to the digest and event requests; each favorite
     * store result clears it and refills it, or leaves it empty.
     */
    public List<String> storeIds = new ArrayList<>();
    /**
     * Counts failures across the chain. countFailure raises the alert when the count reaches 3,
     * and the scroll listener loads more news only while it is 0. initLoaders resets it.
     */
    public int pendingCount = 0;

    /**
     * Stay null until splitNews runs. topNews holds at most six items and moreNews the rest, and
     * their combined size marks where an appended page begins.
     */
    public List<News> topNews;
    public List<News> moreNews;
    public View rootView;
    public RecyclerView recyclerView;
    /**
     * Set when a next-page request starts. It stops repeated bottom-of-list scroll events from
     * firing duplicate fetches, and is cleared by an appended page or by onResume.
     */
    public boolean isLoadingMore;
    /**
     * True after initLoaders, so the first news result rebuilds the whole list; each news result
     * then clears it, and later successes take the append branch.
     */
    public boolean refreshing;

    /**
     * First link of the chain. Every outcome moves on either to the digest request, when there are
     * shop codes, or directly to news, so the screen still loads when no stores are known.
     */
    public PagedLoader.LoadListener favoriteStoreCallback = new PagedLoader.LoadListener() {

        @Override
        public void onError(final int errorCode) {
            // Incremented directly rather than through countFailure, so this failure counts toward
            // the threshold of three but cannot raise the alert itself.
            pendingCount++;
            List<FavoriteStore> fallbackFavoriteStores = favoriteStoreManager.getFavoriteStores();
            // A null fallback means no favorite store data at all. The alert is shown right away,
            // and control falls through to loadNews with storeIds left as they were.
            if (fallbackFavoriteStores == null) {
                showAlert(getString(R.string.api_error_message_failed_get_data));
            } else if (fallbackFavoriteStores.size() != 0) {
                storeIds.clear();
                for (FavoriteStore favoriteStore : fallbackFavoriteStores) {
                    storeIds.add(favoriteStore.shopCode);
                }

                loadFavoriteProducts(MyShopFragment.this);

                return;
            } else {
                // An empty fallback means no favorite stores, so the digest and event steps are
                // skipped and news loads with no shop codes.
                storeIds.clear();
            }

            loadNews(MyShopFragment.this);
        }

        @Override
        public void onFail(PagedLoader<?> loader) {
            pendingCount++;
            List<FavoriteStore> fallbackFavoriteStores = favoriteStoreManager.getFavoriteStores();
            if (fallbackFavoriteStores == null) {
                showAlert(getString(R.string.api_error_message_failed_get_data));
            } else if (fallbackFavoriteStores.size() != 0) {
                storeIds.clear();
                for (FavoriteStore favoriteStore : fallbackFavoriteStores) {
                    storeIds.add(favoriteStore.shopCode);
                }

                loadFavoriteProducts(MyShopFragment.this);
                return;
            } else {
                storeIds.clear();
            }

            loadNews(MyShopFragment.this);
        }

        @Override
        public void onSuccess(JSONObject json) {
            // The success reads the fresh list from the manager's cache. A null or empty list
            // skips straight to news, just as an empty fallback does.
            List<FavoriteStore> favoriteStores = favoriteStoreManager.loadCachedItems();
            if (favoriteStores != null && favoriteStores.size() != 0) {
                storeIds.clear();
                for (FavoriteStore favoriteStore : favoriteStores) {
                    storeIds.add(favoriteStore.shopCode);
                }

                loadFavoriteProducts(MyShopFragment.this);

            } else {
                storeIds.clear();
                loadNews(MyShopFragment.this);
            }
        }
    };

    /**
     * Last link of the chain. Failures and refresh results rebuild the whole list from whatever
     * the loaders have cached, while plain successes append a new page to the lower news list.
     */
    public PagedLoader.LoadListener newsCallback = new PagedLoader.LoadListener() {

        @Override
        public void onError(final int errorCode) {
            ((MainActivity) getActivity()).setProgressVisible(false);
            refreshing = false;
            // If the cache still has news, the list is rebuilt from it without counting a failure;
            // only a missing cache adds to pendingCount.
            List<News> fallbackNews = newsLoader.hasCache() ? newsLoader.loadCachedItems() : null;
            if (fallbackNews == null) {
                countFailure(MyShopFragment.this);
            }
            // The rebuild runs even when the request failed, so the digest and event sections that
            // did load are still shown.
            splitNews(MyShopFragment.this);
            setupRecyclerView(MyShopFragment.this);
        }

        @Override
        public void onFail(PagedLoader<?> loader) {
            ((MainActivity) getActivity()).setProgressVisible(false);
            refreshing = false;
            List<News> fallbackNews = newsLoader.hasCache() ? newsLoader.loadCachedItems() : null;
            if (fallbackNews == null) {
                countFailure(MyShopFragment.this);
            }
            splitNews(MyShopFragment.this);
            setupRecyclerView(MyShopFragment.this);
        }

        @Override
        public void onSuccess(JSONObject json) {

            final List<News> news = newsLoader.loadCachedItems();
            ((MainActivity) getActivity()).setProgressVisible(false);

            // The refresh branch is taken on the first result after initLoaders; any later success
            // is a page fetched by the scroll listener.
            if (refreshing) {
                refreshing = false;
                splitNews(MyShopFragment.this);
                setupRecyclerView(MyShopFragment.this);
            } else {
                // Append only the items that arrived with the next page
                int lastSize = topNews.size() + moreNews.size();

                // The loader's cache holds every page loaded so far, so only indices from lastSize
                // on are new. For example, with 6 top and 14 more items, a cache of 40 yields
                // items 20 to 39.
                List<News> newNewsList = new ArrayList<>();
                for (int i = lastSize; i < news.size(); i++) {
                    newNewsList.add(news.get(i));
                }

                // The adapter built by setupRecyclerView owns the lower article holder, whose
                // child RecyclerView shows the news beyond the first six.
                MyShopAdapter rootHolder = (MyShopAdapter) recyclerView.getAdapter();
                NewsAdapter viewHolder = (NewsAdapter) rootHolder.lowerArticleHolder.childRecycler.getAdapter();
                int start = viewHolder.newsList.size();
                for (News newNews : newNewsList) {
                    viewHolder.newsList.add(newNews);
                }

                // Notifying only the inserted range keeps the items already shown and the scroll
                // position, unlike a full rebuild through setupRecyclerView.
                viewHolder.notifyItemRangeInserted(start, newNewsList.size());

                // Hiding the loading bar and clearing isLoadingMore lets the next scroll to the
                // bottom fetch another page.
                rootHolder.lowerArticleHolder.loadingBar.setVisibility(View.GONE);
                isLoadingMore = false;

            }
        }
    };

    /**
     * Second link: every outcome continues to the store event request, so news is always reached.
     */
    public PagedLoader.LoadListener favoriteProductCallback = new PagedLoader.LoadListener() {

        @Override
        public void onError(final int errorCode) {
            // If the loader has nothing for the current shop codes, this counts as a failure.
            // Otherwise the section is still drawn later from its cache.
            if (favoriteProductLoader.fetchNearByInfoDigests(storeIds) == null) {
                countFailure(MyShopFragment.this);
            }
            loadOtherProducts(MyShopFragment.this);
        }

        @Override
        public void onFail(PagedLoader<?> loader) {
            if (favoriteProductLoader.fetchNearByInfoDigests(storeIds) == null) {
                countFailure(MyShopFragment.this);
            }
            loadOtherProducts(MyShopFragment.this);
        }

        @Override
        public void onSuccess(JSONObject json) {
            loadOtherProducts(MyShopFragment.this);
        }
    };

    /**
     * Third link: every outcome continues to the news request, with the same null check as the
     * digest step.
     */
    public PagedLoader.LoadListener otherProductCallback = new PagedLoader.LoadListener() {

        @Override
        public void onError(final int errorCode) {
            if (otherProductLoader.fetchStoreEvents(storeIds) == null) {
                countFailure(MyShopFragment.this);
            }
            loadNews(MyShopFragment.this);
        }

        @Override
        public void onFail(PagedLoader<?> loader) {
            if (otherProductLoader.fetchStoreEvents(storeIds) == null) {
                countFailure(MyShopFragment.this);
            }
            loadNews(MyShopFragment.this);
        }

        @Override
        public void onSuccess(JSONObject json) {
            loadNews(MyShopFragment.this);
        }
    };

    /**
     * Infinite scroll for the news list: reaching the bottom fetches the next page, whose result
     * reaches newsCallback's append branch.
     */
    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Load the next news page once the list has reached its bottom
            if (!recyclerView.canScrollVertically(1)) {
                // canScrollVertically(1) is false only at the bottom edge. Paging also needs the
                // loader to report more pages and no failures recorded since the last initLoaders.
                if (newsLoader.hasMore && pendingCount == 0) {
                    if (!isLoadingMore) {
                        // The flag is set before the request, so scroll events arriving while it
                        // is in flight are ignored.
                        isLoadingMore = true;
                        ((MyShopAdapter) MyShopFragment.this.recyclerView.getAdapter()).lowerArticleHolder.loadingBar.setVisibility(View.VISIBLE);
                        newsLoader.fetchPage();
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }
    };

    /**
     * Click handlers for the nearby info section; setupRecyclerView attaches them only when that
     * section has data. Empty or null URLs are ignored.
     */
    public MyShopCallback storeAdapterListener = new NearbyInfoHandler(this) {
        @Override
        public void onCuration(String url) {
            if (!TextUtils.isEmpty(url)) {
                navigateToWebView(MyShopFragment.this, url);
            }
        }

        @Override
        public void onPhotoStyleLook(String url) {
            if (!TextUtils.isEmpty(url)) {
                navigateToWebView(MyShopFragment.this, url);
            }
        }
    };

    /**
     * Click handlers for the store event section, attached together with the events list when it
     * is non-empty.
     */
    public MyShopSection newsAdapterListener = new EventInfoHandler(this) {
        @Override
        public void onListMore(String url) {
            if (!TextUtils.isEmpty(url)) {
                navigateToWebView(MyShopFragment.this, url);
            }
        }

        @Override
        public void onEventDetail(String url) {
            if (!TextUtils.isEmpty(url)) {
                navigateToWebView(MyShopFragment.this, url);
            }
        }
    };

    /**
     * Click handlers for the news header; setupRecyclerView always attaches them, even when there
     * is no news.
     */
    public MyShopNewsHandler productAdapterListener = new NewsClickHandler(this) {
        @Override
        public void onListMore(String url) {
            if (!TextUtils.isEmpty(url)) {
                navigateToWebView(MyShopFragment.this, url);
            }
        }

        @Override
        public void onProductDetail(String url) {
            if (!TextUtils.isEmpty(url)) {
                navigateToWebView(MyShopFragment.this, url);
            }
        }
    };

    // The first six news items go to the top section, the rest to the lower list
    public static void splitNews(MyShopFragment currentFragment) {
        // Fresh lists are made on every call, so a rebuild never keeps items from an earlier load.
        // If the cache is null, both lists stay empty.
        currentFragment.topNews = new ArrayList<>();
        currentFragment.moreNews = new ArrayList<>();

        if (currentFragment.newsLoader.loadCachedItems() != null) {
            // Example: 10 cached items give 6 in topNews and 4 in moreNews, while 4 items all go
            // to topNews and leave moreNews empty.
            if (currentFragment.newsLoader.loadCachedItems().size() > 6) {
                for (int i = 0; i < currentFragment.newsLoader.loadCachedItems().size(); i++) {
                    if (i < 6) {
                        currentFragment.topNews.add((currentFragment.newsLoader.loadCachedItems().get(i)));
                    } else {
                        currentFragment.moreNews.add((currentFragment.newsLoader.loadCachedItems().get(i)));
                    }
                }
            } else {
                for (News data : currentFragment.newsLoader.loadCachedItems()) {
                    currentFragment.topNews.add(data);
                }
            }
        }
    }

    public static void setupRecyclerView(MyShopFragment currentFragment) {
        HomeContent homeContent = new HomeContent();
        // The nearby stores list and its click handler are set only when the cache holds at least
        // one item, so a null or empty result leaves both unset.
        if (currentFragment.favoriteProductLoader.loadCachedItems() != null) {
            if (currentFragment.favoriteProductLoader.loadCachedItems().size() != 0) {
                homeContent.nearbyStores = currentFragment.favoriteProductLoader.loadCachedItems();
                homeContent.promotion = currentFragment.storeAdapterListener;
            }
        }

        if (currentFragment.otherProductLoader.loadCachedItems() != null) {
            if (currentFragment.otherProductLoader.loadCachedItems().size() != 0) {
                homeContent.events = currentFragment.otherProductLoader.loadCachedItems();
                homeContent.banner = currentFragment.newsAdapterListener;
            }
        }

        // News and its handler are always set, even when empty, since splitNews runs before every
        // call.
        homeContent.news = currentFragment.topNews;
        homeContent.featuredNews = currentFragment.moreNews;
        homeContent.header = currentFragment.productAdapterListener;

        currentFragment.recyclerView.setHasFixedSize(false);
        currentFragment.recyclerView.setNestedScrollingEnabled(true);

        // Each call installs a new layout manager and a new adapter, which resets the scroll
        // position to the top and drops any appended pages still in view.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(currentFragment.getContext());
        currentFragment.recyclerView.setLayoutManager(layoutManager);
        MyShopAdapter homeAdapter = new MyShopAdapter(currentFragment.getContext(), currentFragment.getActivity(), homeContent);
        currentFragment.recyclerView.setAdapter(homeAdapter);
        // Kept so that other code can reach the current adapter; the news paging code reads it
        // back through recyclerView.getAdapter instead.
        currentFragment.adapter = homeAdapter;


    }

    /**
     * Starts the load chain again with new loaders, as onResume does.
     */
    public void reloadShops() {
        // initLoaders must run first: it resets pendingCount and sets refreshing, so the results
        // of this reload rebuild the list instead of appending.
        initLoaders();
        favoriteStoreManager.reload();
    }

    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    /**
     * New loader instances each get their listener field, and every callback reaches the current
     * loaders through the fragment's fields rather than its own loader argument.
     */
    public final void initLoaders() {
        favoriteStoreManager = new FavoriteStoreApi(getContext());
        favoriteStoreManager.listener = favoriteStoreCallback;

        newsLoader = new NewsListRequest(getContext());
        newsLoader.listener = newsCallback;

        favoriteProductLoader = new NearByDigestRequest(getContext());
        favoriteProductLoader.listener = favoriteProductCallback;

        otherProductLoader = new StoreEventRequest(getContext());
        otherProductLoader.listener = otherProductCallback;

        pendingCount = 0;
        // Marks the next news result as a full rebuild rather than an appended page.
        refreshing = true;
    }

    // Shows the error once all three requests have failed
    public static void countFailure(MyShopFragment currentFragment) {
        // The strict equality raises the alert only once, at the third failure, and later failures
        // add to the count without showing it again.
        currentFragment.pendingCount++;
        if (currentFragment.pendingCount == 3) {
            currentFragment.showAlert(currentFragment.getString(R.string.api_error_message_failed_get_data));
        }
    }

    public static void loadOtherProducts(MyShopFragment currentFragment) {
        // Sends the event request for the current shop codes, and its outcome comes back through
        // otherProductCallback.
        currentFragment.otherProductLoader.requestStoreEvents(currentFragment.storeIds);
    }

    public static void loadFavoriteProducts(MyShopFragment currentFragment) {
        // Sends the digest request for the current shop codes, and its outcome comes back through
        // favoriteProductCallback.
        currentFragment.favoriteProductLoader.requestNearByInfoDigests(currentFragment.storeIds);
    }

    public static void loadNews( MyShopFragment currentFragment) {
        // Fetches the next news page, or the first one after initLoaders, and its outcome comes
        // back through newsCallback.
        currentFragment.newsLoader.fetchPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept in rootView because navigateToWebView finds the NavController from it.
        rootView = inflater.inflate(R.layout.fragment_my_shop, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = rootView.findViewById(R.id.my_shop_parent_recycler);
        // The listener is added once per view, and it reads the current loaders through fields, so
        // the reloads in onResume do not need to register it again.
        recyclerView.addOnScrollListener(scrollListener);
        MainActivity activity = ((MainActivity) getActivity());
        // The progress indicator stays visible until a news result hides it, or until a push
        // target is found below.
        activity.setProgressVisible(true);
        if (this.getArguments() != null) {
            Bundle arguments = getArguments();
            HashMap hashMap = new HashMap();
            arguments.setClassLoader(MyShopFragmentArgs.class.getClassLoader());
            // Whenever arguments exist they must include "target", even with a null value; without
            // the key this throws.
            if (!arguments.containsKey("target")) {
                throw new IllegalArgumentException("Required argument \"target\" is missing and does not have an android:defaultValue");
            }
            hashMap.put("target", arguments.getString("target"));
            String pushTarget = (String) hashMap.get("target");
            DebugLog.log("[MyShopFragment]Push target for fromStore:" + pushTarget);
            // A non-empty target is removed from the arguments and then opened as a news detail,
            // while the normal load chain still starts in onResume.
            if (!TextUtils.isEmpty(pushTarget)) {
                activity.setProgressVisible(false);
                getArguments().remove("target");
                showSchemeNews(pushTarget);
            }
        }
    }

    private void showSchemeNews(String pushTarget) {
        DebugLog.log("[MyShopFragment]showSchemeNews target:" + pushTarget);
        // The target must split into exactly three parts, and the third is the news id. Java's
        // split drops trailing empty parts, so "a-b-" gives two parts and is cancelled.
        String[] adGruop = pushTarget.split("-");
        if (adGruop.length != 3) {
            DebugLog.log("[MyShopFragment]showSchemeNews cancel.");
        } else {
            apiClient = new ListenerApi(getContext());
            String newsId = adGruop[2];
            MyShopFragmentHolder holder = new MyShopFragmentHolder(this);
            if (!TextUtils.isEmpty(newsId)) {
                Context apiContext = apiClient.context;
                // The URL is the base URL, then the server API path for the given server name and
                // version, then the news detail path from a string resource.
                ApiUrls apiUrls = new ApiUrls(apiContext);
                StringBuilder builder = new StringBuilder();
                builder.append(ApiUrls.baseUrl);
                builder.append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
                builder.append(ApiUrls.context.getString(R.string.api_get_muji_news_detail));
                builder.toString();
                DebugLog.log("[ApiUrlCreator] API URL:" + builder.toString());
                String url = builder.toString();
                NewsDetailCallback callback = new NewsDetailCallback(apiClient, holder);
                RequestParams requestParams = AuthParams.buildCommonParams(apiClient.context);
                // Adds the news id to the common auth parameters built for the request.
                requestParams.params.put("newsid", newsId);
                DebugLog.log("[FromStoreNewsDetailManager] params:" + requestParams.toString());
                // The response goes to NewsDetailCallback, which holds the fragment through
                // MyShopFragmentHolder.
                apiClient.sendRequest(url, callback, requestParams, false);
            }
        }
    }

    @Override
    public void onResume() {
        AnalyticsParams params = new AnalyticsParams();
        new IdentityTracker(getContext()).trackState(getActivity(), getString(R.string.page_name_from_muji_top), params);
        // The whole chain restarts on every resume, so returning to the screen refetches stores,
        // digests, events and the first news page.
        initLoaders();
        favoriteStoreManager.reload();
        // Cleared here because a rebuild can replace the adapter while a page request is still
        // marked as loading.
        isLoadingMore = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.getBoolean("locationPermission", false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Defaults to true, so location permission is requested on every resume until
        // onRequestPermissionsResult stores false.
        boolean isFirstConfirm = prefs.getBoolean("isFirstLocationConfirm", true);
        if (isFirstConfirm) {
            // Request code 101 is matched in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
        }
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permissions and grant results are parallel arrays, and only the fine location entry is
        // handled.
        if (requestCode == 101) {
            for (int i = 0; i < permissions.length; i++) {
                switch (permissions[i]) {
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                        // Any other result stores false.
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            SharedPreferences.Editor permissionEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                            permissionEditor.putBoolean("locationPermission", true);
                            permissionEditor.commit();
                        } else {
                            SharedPreferences.Editor permissionEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                            permissionEditor.putBoolean("locationPermission", false);
                            permissionEditor.commit();
                        }
                        // Written whether or not the permission was granted, so the prompt from
                        // onResume appears only once.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                        editor.putBoolean("isFirstLocationConfirm", false);
                        editor.commit();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onPortraitReady() {
        // Sets up the action bar for this screen: it hides the bar, shows the left button and sets
        // the title.
        hideActionBar();
        showLeftButton();
        setActionBarTitle(getString(R.string.myshop_title));
    }

    /**
     * Both callbacks of the location confirm listener are implemented with no action.
     */
    @Override
    public void onLocationAccepted(int requestCode) {

    }

    @Override
    public void onLocationDenied(int requestCode) {

    }

    public static void navigateToWebView(MyShopFragment currentFragment, String webViewUrl) {
        NavController navController = null;
        Bundle bundle = null;
        int resId = 0;
        // The page type resolved from the URL picks the navigation action. OtherList and any
        // unrecognised type both use the other list action.
        final int pageType = WebUrlUtil.resolvePageType(currentFragment.getContext(), webViewUrl);
        if (PageType.ProductDetail.getType() == pageType) {
            navController = Navigation.findNavController(currentFragment.rootView);
            HashMap hashMap = new HashMap();
            // Each branch throws on a null URL, but the page type is resolved before this check
            // runs.
            if (webViewUrl == null) {
                throw new IllegalArgumentException("Argument \"web_view_url\" is marked as non-null but was passed a null value.");
            }
            hashMap.put("web_view_url", webViewUrl);
            // The detail actions get a null share title, and only the other detail action also
            // gets a share URL, set to the same URL.
            hashMap.put("share_title", null);
            {
                resId = R.id.action_my_shop_fragment_to_product_detail_web_view;

                bundle = new Bundle();
                if (hashMap.containsKey("web_view_url")) {
                    String url = (String) hashMap.get("web_view_url");
                    bundle.putString("web_view_url", url);
                }
                if (hashMap.containsKey("share_title")) {
                    String shareTitle = (String) hashMap.get("share_title");
                    bundle.putString("share_title", shareTitle);
                }

                navController.navigate(resId, bundle, null);
                return;
            }

        } else if (PageType.ProductList.getType() == pageType) {
            // The product list action gets only the URL.
            navController = Navigation.findNavController(currentFragment.rootView);
            HashMap hashMap = new HashMap();
            if (webViewUrl == null) {
                throw new IllegalArgumentException("Argument \"web_view_url\" is marked as non-null but was passed a null value.");
            }
            hashMap.put("web_view_url", webViewUrl);
            {
                resId = R.id.action_my_shop_fragment_to_product_list_web_view;

                bundle = new Bundle();
                if (hashMap.containsKey("web_view_url")) {
                    String url = (String) hashMap.get("web_view_url");
                    bundle.putString("web_view_url", url);
                }

                navController.navigate(resId, bundle, null);
                return;
            }
        } else if (PageType.OtherDetail.getType() == pageType) {
            NavController controller = Navigation.findNavController(currentFragment.rootView);
            HashMap hashMap = new HashMap();
            if (webViewUrl == null) {
                throw new IllegalArgumentException("Argument \"web_view_url\" is marked as non-null but was passed a null value.");
            }
            hashMap.put("web_view_url", webViewUrl);
            hashMap.put("share_title", null);
            {
                // The share URL is the page URL itself.
                hashMap.put("share_url", webViewUrl);
                resId = R.id.action_my_shop_fragment_to_other_detail_web_view;

                bundle = new Bundle();
                if (hashMap.containsKey("web_view_url")) {
                    String url = (String) hashMap.get("web_view_url");
                    bundle.putString("web_view_url", url);
                }
                if (hashMap.containsKey("share_title")) {
                    String shareTitle = (String) hashMap.get("share_title");
                    bundle.putString("share_title", shareTitle);
                }
                if (hashMap.containsKey("share_url")) {
                    String shareUrl = (String) hashMap.get("share_url");
                    bundle.putString("share_url", shareUrl);
                }

                controller.navigate(resId, bundle, null);
                return;
            }
        } else if (PageType.OtherList.getType() == pageType) {
            NavController controller = Navigation.findNavController(currentFragment.rootView);
            HashMap hashMap = new HashMap();
            if (webViewUrl == null) {
                throw new IllegalArgumentException("Argument \"web_view_url\" is marked as non-null but was passed a null value.");
            }
            hashMap.put("web_view_url", webViewUrl);
            {
                resId = R.id.action_my_shop_fragment_to_other_list_web_view;

                bundle = new Bundle();
                if (hashMap.containsKey("web_view_url")) {
                    String url = (String) hashMap.get("web_view_url");
                    bundle.putString("web_view_url", url);
                }

                controller.navigate(resId, bundle, null);
                return;
            }
        } else {
            // Fallback for any page type not matched above; it navigates the same way as
            // OtherList.
            NavController controller = Navigation.findNavController(currentFragment.rootView);
            HashMap hashMap = new HashMap();
            if (webViewUrl == null) {
                throw new IllegalArgumentException("Argument \"web_view_url\" is marked as non-null but was passed a null value.");
            }
            hashMap.put("web_view_url", webViewUrl);
            {
                resId = R.id.action_my_shop_fragment_to_other_list_web_view;

                bundle = new Bundle();
                if (hashMap.containsKey("web_view_url")) {
                    String url = (String) hashMap.get("web_view_url");
                    bundle.putString("web_view_url", url);
                }

                controller.navigate(resId, bundle, null);
                return;
            }
        }
    }

    /**
     * Listener of the followed shops' nearby info section; NearbyInfoSection reaches the fragment
     * through fragment.
     */
    public abstract static class NearbyInfoHandler implements MyShopCallback {
        /**
         * Lets subclasses reach the owning fragment; the implementations shown use
         * MyShopFragment.this instead.
         */
        public final MyShopFragment fragment;

        public NearbyInfoHandler(MyShopFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Implemented in the fragment to open the URL in a web view when it is non-empty.
         */
        public abstract void onCuration(String url);

        public abstract void onPhotoStyleLook(String url);
    }

    /**
     * Listener of the followed shops' event section; NearbyInfoSection reaches the fragment
     * through fragment.
     */
    public abstract static class EventInfoHandler implements MyShopSection {
        public final MyShopFragment fragment;

        public EventInfoHandler(MyShopFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Implemented in the fragment to open the URL in a web view when it is non-empty; empty or
         * null URLs do nothing.
         */
        public abstract void onListMore(String url);

        public abstract void onEventDetail(String url);
    }

    /**
     * Listener of the news sections; NewsClickListener reaches the fragment through fragment.
     */
    public abstract static class NewsClickHandler implements MyShopNewsHandler {
        public final MyShopFragment fragment;

        public NewsClickHandler(MyShopFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Implemented in the fragment to open the URL through navigateToWebView, whose page type
         * check picks the destination.
         */
        public abstract void onListMore(String url);

        public abstract void onProductDetail(String url);
    }
}
