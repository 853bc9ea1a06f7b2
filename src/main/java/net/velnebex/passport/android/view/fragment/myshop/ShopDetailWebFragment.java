/*
 * Shows a shop's official page in a WebView and tracks whether the shop is a favorite. onCreate
 * reads SHOP_ID from the arguments and creates the favorite-store API client. getUrl joins two
 * string resources with that ID. After each finished page load the WebView client requests the
 * shop's favorite state. favoriteCallback stores that state and, for screens opened from a scheme,
 * posts a runnable one second later. Inside a ModalActivity, link clicks are sorted by page type
 * into handlers that adjust the action bar before the base class decides the load.
 */
package net.velnebex.passport.android.view.fragment.myshop;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.util.TextBuilder;

import app.page.PageType;
import app.page.WebUrlUtil;
import app.image.RequestParams;
import app.api.FavoriteStoreApi;
import app.api.ResponseCallback;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import myshop.nav.ShopDetailWebAnimatorListener;
import myshop.nav.ShopDetailWebErrorRunnable;

import java.net.MalformedURLException;
import java.net.URL;

import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.WebFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的店铺 - 店舗公式サイト
 */
public class ShopDetailWebFragment extends WebFragment {
    /**
     * Read from the SHOP_ID argument; used as the last URL segment and sent as shop_cd in the
     * favorite request.
     */
    public String shopId;
    public FavoriteStoreApi apiClient;
    /**
     * True only when the response's "favorite" field is the string "1"; a missing, null or
     * unreadable field gives false.
     */
    public boolean isFavorite;
    /**
     * Overlay used by showFollowToast; its alpha is animated and messageView inside it carries the
     * text.
     */
    public View toastView;
    public TextView messageView;

    @Override
    public WebViewClient createWebViewClient() {
        return new ShopDetailWebClient();
    }

    @Override
    public String getUrl() {
        Context context = getContext();
        StringBuilder builder = new StringBuilder();
        // getUrl cannot build anything before the fragment is attached or without a shop ID, and
        // says so by throwing.
        if (context == null) {
            throw new IllegalArgumentException("parameter context must to be set");
        }
        if (TextUtils.isEmpty(shopId)) {
            throw new IllegalArgumentException("parameter shopId must to be set");
        }
        // The URL is the corporate domain resource, then the store-detail path resource, then
        // shopId appended verbatim.
        builder.append(context.getString(R.string.url_corporate_domain));
        builder.append(context.getString(R.string.url_store_detail));
        builder.append(shopId);
        builder.toString();
        return builder.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getUrl throws if SHOP_ID was missing or empty.
        shopId = args.getString("SHOP_ID");
        // The client keeps the context, which onPageFinished later uses to build the request
        // parameters and API path.
        apiClient = new FavoriteStoreApi(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Both views are looked up in the layout the parent class inflated, so that layout must
        // contain the toast view and its message child.
        toastView = view.findViewById(R.id.toastFollowingStore);
        messageView = toastView.findViewById(R.id.message);
        return view;
    }

    /**
     * お気に入り店舗情報を取ってくる
     */
    public ResponseCallback favoriteCallback = new ResponseCallback() {
        // Runs after every page-finished request.
        @Override
        public void onSuccess(JSONObject object) {
            // Starts empty so that an absent, null or failing "favorite" field falls through to
            // isFavorite being false.
            String favoriteStr = "";
            if (object.has("favorite")) {
                try {
                    if (!object.isNull("favorite")) {
                        favoriteStr = object.getString("favorite");
                    }
                } catch (JSONException e) {
                }
            }
            isFavorite = favoriteStr.equals("1");
            finishSchemeLater(ShopDetailWebFragment.this);
        }

        @Override
        public void onError(int statusCode) {
            // Error and failure leave isFavorite unchanged but still schedule the scheme runnable.
            finishSchemeLater(ShopDetailWebFragment.this);
        }

        @Override
        public void onFailure(String errorCode) {
            finishSchemeLater(ShopDetailWebFragment.this);
        }
    };

    /**
     * スキームから開かれた場合、1秒後にRunnableを実行する
     */
    public static void finishSchemeLater(ShopDetailWebFragment fragment) {
        // Only fragments that are still added and were opened with IS_SCHEME set to true get the
        // runnable. It is posted 1000 ms later on a Handler bound to the calling thread's looper.
        if (fragment.isAdded() && fragment.getArguments() != null
                && fragment.getArguments().getBoolean("IS_SCHEME", false)) {
            new Handler().postDelayed(new ShopDetailWebErrorRunnable(fragment), 1000L);
        }
    }

    /**
     * ActionBarを更新する
     */
    public static void refreshContent(ShopDetailWebFragment fragment) {
        fragment.hideActionBar();
        fragment.showBackButton();
    }

    public class ShopDetailWebClient extends WebFragmentClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Common auth parameters plus shop_cd identify the shop whose favorite state is
            // requested.
            RequestParams params = AuthParams.buildCommonParams(apiClient.context);
            params.params.put("shop_cd", shopId);
            ApiUrls apiUrls = new ApiUrls(apiClient.context);
            // The endpoint is the base URL, then the API path for the Mpl server and v4, then the
            // favorite-store resource appended by TextBuilder.
            StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                    .append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
            apiClient.sendRequest(TextBuilder.appendResource(ApiUrls.context, R.string.api_get_favorite_store, builder),
                    favoriteCallback, params, false);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Page-type handling applies only when the host activity is a ModalActivity; elsewhere
            // the base class handles the URL alone.
            if ((getActivity() instanceof ModalActivity)) {
                int type = WebUrlUtil.resolvePageType(getContext(), url);
                if (PageType.ProductDetail.getType() == type) {
                    try {
                        // getFile passes the path plus any query string. A URL that fails to parse
                        // skips its handler.
                        URL parsedUrl = new URL(url);
                        openProductUrl(ShopDetailWebFragment.this, parsedUrl.getFile(), url);
                    } catch (MalformedURLException e) {
                    }
                } else if (PageType.OtherDetail.getType() == type) {
                    try {
                        URL parsedUrl = new URL(url);
                        openOtherUrl(ShopDetailWebFragment.this, parsedUrl.getFile(), url);
                    } catch (MalformedURLException e) {
                    }
                } else if (PageType.ProductList.getType() == type) {
                    openListUrl(ShopDetailWebFragment.this);
                } else {
                    refreshContent(ShopDetailWebFragment.this);
                }
            }
            // The base class result is returned in every case, so the handlers above only change
            // the action bar and never cancel the load.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    public void onPortraitReady() {//根据URL，各自refresh
        // The page type comes from the store URL built by getUrl, not from whatever page the
        // WebView is showing now.
        int type = WebUrlUtil.resolvePageType(getContext(), getUrl());
        // ProductDetail and OtherDetail pages also call setupActionBar; list and other pages only
        // hide the bar and show the back button.
        if (PageType.ProductDetail.getType() == type) {
            String url = getUrl();
            hideActionBar();
            showBackButton();
            setupActionBar();
        } else if (PageType.ProductList.getType() == type) {
            hideActionBar();
            showBackButton();
        } else if (PageType.OtherDetail.getType() == type) {
            String url = getUrl();
            hideActionBar();
            showBackButton();
            setupActionBar();
        } else {
            hideActionBar();
            showBackButton();
        }
    }

    /**
     * 商品詳細ページへの遷移時
     */
    public static void openProductUrl(ShopDetailWebFragment fragment, String file, String url) {
        // Same action-bar steps as the ProductDetail branch of onPortraitReady.
        fragment.hideActionBar();
        fragment.showBackButton();
        fragment.setupActionBar();
    }

    /**
     * 商品詳細以外の詳細ページへの遷移時
     */
    public static void openOtherUrl(ShopDetailWebFragment fragment, String file, String url) {
        fragment.hideActionBar();
        fragment.showBackButton();
        fragment.setupActionBar();
    }

    /**
     * 一覧ページへの遷移時
     */
    public static void openListUrl(ShopDetailWebFragment fragment) {
        // List pages get only the hidden bar and back button, matching the ProductList branch of
        // onPortraitReady.
        fragment.hideActionBar();
        fragment.showBackButton();
    }


    public static void showFollowToast(ShopDetailWebFragment fragment, String msg) {
        // Skipped when the fragment has no view, since toastView and messageView would belong to a
        // destroyed layout.
        if (fragment.getView() != null) {
            fragment.messageView.setText(msg);
            ObjectAnimator animator1 = ObjectAnimator.ofFloat(fragment.toastView, "alpha", 0f, 1f);
            animator1.setDuration(100);
            ObjectAnimator animator2 = ObjectAnimator.ofFloat(fragment.toastView, "alpha", 1f, 1f);
            animator2.setDuration(1000);
            ObjectAnimator animator3 = ObjectAnimator.ofFloat(fragment.toastView, "alpha", 1f, 0f);
            animator3.setDuration(200);

            AnimatorSet animatorSet = new AnimatorSet();
            // Plays in order: 100 ms fade-in, a 1000 ms hold at full opacity, then a 200 ms
            // fade-out, about 1.3 s in all.
            animatorSet.playSequentially(animator1, animator2, animator3);
            animatorSet.addListener(new ShopDetailWebAnimatorListener(fragment));
            animatorSet.start();
        }
    }
}
