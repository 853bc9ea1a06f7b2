/*
 * Builds a menu of review pages and shows the user's review counts. Three button URLs are built as
 * the corporate domain plus WebUrlUtil's locale path plus a page path from string resources, and
 * the purchase-history URL comes from WebUrlUtil; each button opens its URL through
 * ReviewWebViewClickListener. onCreateView also sends a review-count request with common auth
 * parameters and a fixed country, whose result goes through ReviewCountListener to
 * ReviewListFragmentListener, which is given this fragment and its count views. onResume records a
 * page view with IdentityTracker.
 */
package net.velnebex.passport.android.view.fragment.hamburger;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.util.IdentityTracker;
import app.page.WebUrlUtil;
import app.image.RequestParams;
import app.api.ReviewCountListener;
import app.api.ReviewCountRequest;
import app.net.api.AuthParams;
import app.net.api.ApiUrls;
import app.hamburger.listeners.ReviewWebViewClickListener;
import app.hamburger.listeners.ReviewListFragmentListener;

import app.model.analytics.AnalyticsParams;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;

public class ReviewListFragment extends MujiBaseFragment {
    public TextView reviewCountView;
    public TextView recommendCountView;

    public ReviewCountRequest apiClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.review_list_fragment, container, false);


        Button reviewPostHistoryButton =
                (Button)rootView.findViewById(R.id.review_post_history_button);
        Context historyContext = getContext();
        StringBuilder historyUrlBuilder = new StringBuilder();
        // getContext is null when the fragment is not attached, and then this throws before any
        // URL is built; the same check guards the other two builders.
        if (historyContext == null) {
            throw new IllegalArgumentException("parameter context must to be set");
        }
        // The URL is domain, then locale path, then page path, concatenated with no separator
        // added here, so the resources must supply any slashes.
        historyUrlBuilder.append(historyContext.getString(R.string.url_corporate_domain));
        historyUrlBuilder.append(WebUrlUtil.getLocalePath(historyContext));
        historyUrlBuilder.append(historyContext.getString(R.string.url_review_post_history));
        historyUrlBuilder.toString();
        String historyUrl = historyUrlBuilder.toString();
        reviewPostHistoryButton
                .setOnClickListener(new ReviewWebViewClickListener(
                        this, historyUrl));

        // マイページ　購入情報からレビュー投稿
        Button purchasedItemsButton = (Button)rootView.findViewById(R.id.post_reviews_on_purchased_items_button);
        // Unlike the other three buttons, this URL comes whole from WebUrlUtil.
        String purchaseUrl = WebUrlUtil.getPurchaseHistoryUrl(getContext());
        purchasedItemsButton.setOnClickListener(new ReviewWebViewClickListener(this, purchaseUrl));

        // following users
        Button followingUsersButton =
                (Button)rootView.findViewById(R.id.following_users_button);
        Context followingContext = getContext();
        StringBuilder followingUrlBuilder = new StringBuilder();
        if (followingContext == null) {
            throw new IllegalArgumentException("parameter context must to be set");
        }
        // Same domain plus locale-path pattern as the history URL, with the following-users page
        // path.
        followingUrlBuilder.append(followingContext.getString(R.string.url_corporate_domain));
        followingUrlBuilder.append(WebUrlUtil.getLocalePath(followingContext));
        followingUrlBuilder.append(followingContext.getString(R.string.url_following_users));
        followingUrlBuilder.toString();
        String followingUrl = followingUrlBuilder.toString();
        followingUsersButton
                .setOnClickListener(new ReviewWebViewClickListener(
                        this, followingUrl));

        // クリップした投稿
        Button clippedReviewButton =
                (Button)rootView.findViewById(R.id.clipped_review_button);
        Context clippedContext = getContext();
        StringBuilder clippedUrlBuilder = new StringBuilder();
        if (clippedContext == null) {
            throw new IllegalArgumentException("parameter context must to be set");
        }
        // Same pattern again, ending in the clipped-review page path.
        clippedUrlBuilder.append(clippedContext.getString(R.string.url_corporate_domain));
        clippedUrlBuilder.append(WebUrlUtil.getLocalePath(clippedContext));
        clippedUrlBuilder.append(clippedContext.getString(R.string.url_clipped_review));
        clippedUrlBuilder.toString();
        String clippedUrl = clippedUrlBuilder.toString();
        clippedReviewButton
                .setOnClickListener(new ReviewWebViewClickListener(
                        this, clippedUrl));

        // Kept as fields so the listener, which receives this fragment, can reach the two count
        // views.
        reviewCountView = (TextView)rootView.findViewById(R.id.review_comment_count);
        recommendCountView = (TextView)rootView.findViewById(R.id.recommend_count);

        apiClient = new ReviewCountRequest(getContext());
        ReviewListFragmentListener successListener = new ReviewListFragmentListener(this);
        // Starts from the common auth parameters for the client's context; the country is then
        // fixed to "JPN" whatever the device locale.
        RequestParams params = AuthParams.buildCommonParams(apiClient.context);
        if (!TextUtils.isEmpty(null)) {
            params.params.put("nickname", null);
        }
        params.params.put("country", "JPN");
        Context requestContext = apiClient.context;
        ApiUrls apiUrls = new ApiUrls(requestContext);
        // The request URL is the base URL, then the Mpl v4 API path, then the review-count
        // endpoint from string resources.
        StringBuilder urlBuilder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        urlBuilder.append(ApiUrls.context.getString(R.string.api_get_user_review_count));
        // ReviewCountListener wraps the client and successListener, so the response reaches
        // ReviewListFragmentListener through it.
        apiClient.sendRequest(urlBuilder.toString(), new ReviewCountListener(apiClient, successListener), params, false);
        return rootView;
    }

    /**
     * タイトルとアクションバーを設定します。
     */
    @Override
    public void onPortraitReady() {      hideActionBar();
        // Hides the action bar, then sets the review list title and shows the back button.
        setActionBarTitle(getString(R.string.review_list_title));

        showBackButton();
    }

    /**
     * トラッキング情報
     */
    @Override
    public void onResume() {
        // Sends a page-view event named by a string resource each time the fragment resumes, so
        // returning from a review page counts again.
        Context context = getContext();
        final String PAGE_NAME = getString(R.string.page_name_review_fragment);
        new IdentityTracker(context).trackState(getActivity(), PAGE_NAME, new AnalyticsParams());
        super.onResume();
    }
}
