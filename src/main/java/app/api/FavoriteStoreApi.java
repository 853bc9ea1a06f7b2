/*
 * Pages through the user's favorite stores from the Mpl v4 endpoint, parsing entries of "shops"
 * into FavoriteStore items. It can add a store by shop code and can hand back the cached list
 * without a request. The default query asks for 10 entries sorted by registration date, newest
 * first.
 */
package app.api;

import android.content.Context;

import java.util.List;

import app.image.RequestParams;
import app.model.JsonModel;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import app.util.TextBuilder;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.FavoriteStore;

public class FavoriteStoreApi extends PagedLoader<FavoriteStore> {
    public FavoriteStoreApi(Context context) {
        super(context);
    }

    @Override
    public String apiPath() {
        Context context = this.ownContext;
        ApiUrls apiUrls = new ApiUrls(context);
        StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        return TextBuilder.appendResource(ApiUrls.context, R.string.api_get_favorite_store_list, builder);
    }

    @Override
    public JsonModel newItem() {
        return new FavoriteStore();
    }

    @Override
    public String listKey() {
        return "shops";
    }

    @Override
    public RequestParams newParams() {
        RequestParams params = AuthParams.buildCommonParams(this.ownContext);
        // num and sort_key are both excluded from buildQueryUrl, so these values never change the
        // cache key.
        params.params.put("num", String.valueOf(10));
        params.params.put("sort_key", "regdate_desc");
        return params;
    }

    /**
     * Drops the num parameter before fetching, so the reload request carries no num value.
     */
    public void reload() {
        removeParam("num");
        fetchPage();
    }

    /**
     * Posts the shop code as shop_cd with the common auth parameters and caches nothing; the
     * outcome comes only through responseCallback.
     */
    public void addFavoriteStore(String shopCode, ResponseCallback responseCallback) {
        RequestParams params = AuthParams.buildCommonParams(this.ownContext);
        params.params.put("shop_cd", shopCode);
        Context context = this.ownContext;
        ApiUrls apiUrls = new ApiUrls(context);
        StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        sendRequest(TextBuilder.appendResource(ApiUrls.context, R.string.api_add_favorite_store, builder), responseCallback, params, false);
    }

    /**
     * Reads only from the cache; returns null when hasCache reports nothing stored, and never
     * issues a request.
     */
    public List<FavoriteStore> getFavoriteStores() {
        if (hasCache()) {
            return loadCachedItems();
        }
        return null;
    }
}
