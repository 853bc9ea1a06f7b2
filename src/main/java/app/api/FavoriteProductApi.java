/*
 * Pages through favorite products from the Mpl v4 endpoint, 20 at a time via num, parsing each
 * entry of "items" into a FavoriteProduct. It overrides the cache key so that it is built from the
 * loader's current parameters with the per-request auth values removed.
 */
package app.api;

import android.content.Context;

import java.util.Map;

import app.image.RequestParams;
import app.model.JsonModel;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import app.util.TextBuilder;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.FavoriteProduct;

public class FavoriteProductApi extends PagedLoader<FavoriteProduct> {
    public FavoriteProductApi(Context context) {
        super(context);
    }

    @Override
    public String apiPath() {
        Context context = this.ownContext;
        ApiUrls apiUrls = new ApiUrls(context);
        StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        return TextBuilder.appendResource(ApiUrls.context, R.string.api_get_favorite_product_list, builder);
    }

    @Override
    public JsonModel newItem() {
        return new FavoriteProduct();
    }

    @Override
    public RequestParams newParams() {
        RequestParams params = AuthParams.buildCommonParams(this.ownContext);
        // num is excluded by buildQueryUrl, so changing it does not change the cache key.
        params.params.put("num", String.valueOf(20));
        return params;
    }

    @Override
    public String listKey() {
        return "items";
    }

    @Override
    public String cacheKey() {
        RequestParams requestParams = new RequestParams();
        // The cache key leaves out the per-request auth values
        for (Map.Entry<String, String> entry : this.params.params.entrySet()) {
            if (!entry.getKey().equals("app_auth_key") && !entry.getKey().equals("app_timestamp")) {
                requestParams.params.put(entry.getKey(), entry.getValue());
            }
        }
        return buildQueryUrl(apiPath(), requestParams);
    }
}
