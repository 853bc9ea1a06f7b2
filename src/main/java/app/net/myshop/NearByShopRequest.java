package app.net.myshop;

import android.content.Context;

import app.image.RequestParams;
import app.model.JsonModel;
import app.api.PagedLoader;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;

import java.util.List;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.myshop.NearByInfoAllList;

/**
 * 店舗近辺の情報を取得API
 *
 */
public class NearByShopRequest extends PagedLoader<NearByInfoAllList> {


    public NearByShopRequest(Context context) {
        super(context);
    }

    /**
     * 店舗近辺の情報を取得APIパスを取得
     */
    @Override
    public String apiPath() {
        // Constructing ApiUrls fills the static baseUrl and context read below, so it must come
        // first.
        ApiUrls apiUrls = new ApiUrls(context);
        StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(apiUrls.buildApiPath(ApiUrls.ServerName.CityToGo, ApiUrls.ApiVersion.v1));
        builder.append(ApiUrls.context.getString(R.string.api_get_near_by_info_all));
        return builder.toString();
    }


    /**
     * 空のJsonModel
     *
     * @return NearByInfoAllList a empty NearByInfoAllList
     */
    @Override
    public JsonModel newItem() {
        return new NearByInfoAllList();
    }

    /**
     *    リクエストパラメータを構築します
     */
    @Override
    public RequestParams newParams() {
        // Common params include "lang" and a per-call timestamp. No item count is added for this
        // endpoint.
        return AuthParams.buildCommonParams(context);
    }

    /**
     * リスト情報を照会
     *
     * @return リスト情報
     */
    @Override
    public String listKey() {
        return "shop_list";
    }

    /**
     * 店舗コードのリストを接続符でつける
     *
     * @param shopCodeList 店舗コードリスト
     * @return 接続符でつける後の店舗コード
     */
    public final String joinShopCodes(List<String> shopCodeList) {
        String joinShopCodes = null;
        // A null or empty list returns null, not an empty string.
        if (shopCodeList != null && shopCodeList.size() != 0) {
            StringBuilder shopCodes = new StringBuilder();
            for (String shopCode : shopCodeList) {
                shopCodes.append(shopCode).append(",");
            }
            // Drops only the trailing comma: ["001","002"] becomes "001,002".
            shopCodes.deleteCharAt(shopCodes.lastIndexOf(","));
            joinShopCodes = shopCodes.toString();
        }
        return joinShopCodes;
    }

    /**
     * 店舗周辺の情報を取得します
     *
     * @param shopCodeList 店舗コードのリスト
     * @return NearByInfoAllList
     */
    public List<NearByInfoAllList> fetchNearByShops(List<String> shopCodeList) {
        // リクエストするURLを用意
        removeParam("shop_cd");
        // Any shop_cd from an earlier call is removed first. This reads only the cache and returns
        // an empty list when nothing is cached; no request is sent.
        putParam("shop_cd", joinShopCodes(shopCodeList));
        return loadCachedItems();
    }

    /**
     * 店舗周辺の情報をリクエストする
     * @param shopCodeList 店舗コードのリスト
     */
    public void requestNearByShops(List<String> shopCodeList) {
        removeParam("shop_cd");
        putParam("shop_cd", joinShopCodes(shopCodeList));
        // Loads with the shop_cd set just above.
        super.fetchPage();
    }

}
