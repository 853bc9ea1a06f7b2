/*
 * Handles a tap on a shop's check-in button. It first records an analytics state through
 * IdentityTracker, then posts a check-in request for the shop. On success it records the check-in,
 * switches the row to its checked-in state and plays the stamp animation on the search fragment.
 * The adapter's two listener fields must be the ShopSearchFragment handler types cast here, and
 * its shared checkInApi sends the request and records the result.
 */
package app.shop.checkin;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import app.util.IdentityTracker;
import app.api.CheckinCallback;
import app.api.CheckinHistoryRequest;
import app.api.ResponseCallback;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import app.image.RequestParams;
import app.model.Stamp;
import app.model.analytics.AnalyticsParams;

import app.util.TextBuilder;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.Shop;
import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

import org.json.JSONObject;

public class CheckInClickListener implements View.OnClickListener {

    public final CheckInShopAdapter adapter;
    public final Shop shop;
    public final CheckInShopAdapter.CheckInShopHolder holder;

    public CheckInClickListener(CheckInShopAdapter adapter, Shop shop, CheckInShopAdapter.CheckInShopHolder holder) {
        this.adapter = adapter;
        this.shop = shop;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // A secondaryListener of any other type throws ClassCastException here.
        ShopSearchFragment.CheckInEventHandler eventHandler = (ShopSearchFragment.CheckInEventHandler) adapter.secondaryListener;
        String shopName = shop.shopName;
        Context context = eventHandler.fragment.getContext();
        // The page name is the check-in page string with the shop name appended, and the shop name
        // and event name go into AnalyticsParams.
        new IdentityTracker(context).trackState(eventHandler.fragment.getActivity(),
                eventHandler.fragment.getString(R.string.page_name_shop_search_check_in) + shopName,
                new AnalyticsParams(null, shopName, null, null, null,
                        eventHandler.fragment.getString(R.string.events_shop_search_check_in)));

        //check in api
        CheckinHistoryRequest request = adapter.checkInApi;
        String shopCode = shop.shopCode;
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onError(int statusCode) {
                // status 301 also records the check-in locally
                if (301 == statusCode) {
                    adapter.checkInApi.recordCheckin(shop.shopCode);
                }
            }

            @Override
            public void onFailure(String message) {
            }

            // Runs on a successful response: the Stamp parsed from the JSON gives the mile count
            // shown on the row and decides how the stamp is animated.
            @Override
            public void onSuccess(JSONObject object) {
                adapter.checkInApi.recordCheckin(shop.shopCode);
                Stamp stamp = new Stamp(object);
                adapter.showCheckedInState(holder, stamp.mile);
                // The state handler is cast only here, so a wrong listener type shows up only once
                // a check-in succeeds.
                ShopSearchFragment.CheckInStateHandler stateHandler = (ShopSearchFragment.CheckInStateHandler) adapter.listener;
                ImageView view = new ImageView(stateHandler.fragment.getActivity());
                // A non-empty stamp image URL is loaded through the fragment. Otherwise the
                // loading overlay is hidden and the bundled stamp drawable is animated at once.
                if (stamp.getStampImageUrl(stateHandler.fragment.getResources()) != null && !stamp.getStampImageUrl(stateHandler.fragment.getResources()).isEmpty()) {
                    ShopSearchFragment.loadShopImage(stateHandler.fragment, stamp, view, shop);
                } else {
                    ShopSearchFragment fragment = stateHandler.fragment;
                    ShopSearchFragment.setTransLoadingVisible(fragment, fragment.getView(), false);
                    fragment.playStampAnimation(stamp, BitmapFactory.decodeResource(fragment.getResources(), R.drawable.chk_stamp), view);
                }
            }
        };
        // The request carries the common auth params plus the shop code and a stamp_id of 1.
        RequestParams params = AuthParams.buildCommonParams(request.context);
        params.params.put("shop_cd", shopCode);
        params.params.put("stamp_id", "1");
        Context requestContext = request.context;
        ApiUrls apiUrls = new ApiUrls(requestContext);
        // The URL is the base URL, then the Mpl v4 API path, then the check-in path from
        // resources.
        StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        request.sendRequest(TextBuilder.appendResource(ApiUrls.context, R.string.api_check_in, builder),
                new CheckinCallback(request, callback, shopCode), params, false);
    }
}
