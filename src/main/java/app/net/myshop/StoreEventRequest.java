/*
 * Loads event lists for a set of shops through PagedLoader from baseUrl + "api/event/v1" + the
 * store-events resource. The parameters are the saved auth set plus max from a resource, and the
 * list is read from "events". fetchStoreEvents and requestStoreEvents each remove and reset
 * shop_cd to the comma-joined codes. The first returns cached items or null, and the second
 * triggers fetchPage.
 */
package app.net.myshop;

import android.content.Context;

import app.image.RequestParams;
import app.model.JsonModel;
import app.api.PagedLoader;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;

import java.util.List;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.myshop.Events;

/**
 * ストアイベント情報取得API
 *
 */
public class StoreEventRequest extends PagedLoader<Events> {



    public StoreEventRequest(Context context) {
        super(context);
    }

    /**
     * イベントAPIパスを取得
     */
    @Override
    public String apiPath() {
        ApiUrls apiUrls = new ApiUrls(context);
        StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(apiUrls.buildApiPath(ApiUrls.ServerName.Event, ApiUrls.ApiVersion.v1));
        builder.append(ApiUrls.context.getString(R.string.api_get_store_events));
        return builder.toString();
    }


    /**
     * 空のJsonModel
     * @return Events a empty Events
     */
    @Override
    public JsonModel newItem() {
        return new Events();
    }

    /**
     * リスト情報を照会
     * @return リスト情報
     */
    @Override
    public String listKey() {
        return "events";
    }

    /**
     *    リクエストパラメータを構築します
     */
    @Override
    public RequestParams newParams() {
        // The new AuthParams resets the shared startTimestamp to now before the parameters are
        // built.
        RequestParams authParams = new AuthParams(context).buildSavedParams();
        // max reuses the follow-news count resource.
        String eventShowNum = AuthParams.context.getString(R.string.get_follow_news_list_num);
        authParams.params.put("max", eventShowNum);
        return authParams;
    }

    /**
     * 店舗コードのリストを接続符でつける
     * @param shopCodeList 店舗コードリスト
     * @return 接続符でつける後の店舗コード
     */
    public final String joinShopCodes(List<String> shopCodeList) {
        String joinShopCodes = null;
        // A null or empty list returns null; ["S1","S2"] yields "S1,S2".
        if (shopCodeList != null && shopCodeList.size() != 0) {
            StringBuilder shopCodes = new StringBuilder();
            for (String shopCode : shopCodeList) {
                shopCodes.append(shopCode).append(",");
            }
            // Drops the one trailing comma appended after the last code.
            shopCodes.deleteCharAt(shopCodes.lastIndexOf(","));
            shopCodes.toString().length();
            joinShopCodes = shopCodes.toString();
        }
        return joinShopCodes;
    }

    /**
     * 店舗のイベント情報を取得します
     *
     * @param shopCodeList 店舗コードのリスト
     * @return Events
     */
    public List<Events> fetchStoreEvents(List<String> shopCodeList) {
        // リクエストするURLを用意
        removeParam("shop_cd");
        putParam("shop_cd", joinShopCodes(shopCodeList));
        // Null means nothing is cached for these shop codes; no network call is made.
        return hasCache() ? loadCachedItems() : null;
    }

    /**
     * 店舗のイベント情報をリクエストする
     * @param shopCodeList 店舗コードのリスト
     */
    public void requestStoreEvents(List<String> shopCodeList) {
        // Clearing shop_cd first ensures only this call's shop codes are sent.
        removeParam("shop_cd");
        putParam("shop_cd", joinShopCodes(shopCodeList));
        super.fetchPage();
    }

}
