/*
 * Paged loader for recommended shops, yielding Shop items under list key "shops" from the Mpl v4
 * official-recommended-store path; its params are only the common auth params, with no location
 * filter.
 */
package app.api;

import android.content.Context;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.Shop;

import app.image.RequestParams;
import app.model.JsonModel;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import app.util.TextBuilder;

/**
 * お店の絞込み（おすすめ店舗）リスト
 * 
 */
public class RecommendedShopRequest extends PagedLoader<Shop> {

    public RecommendedShopRequest(Context context) {
        super(context);
    }

    @Override
    public JsonModel newItem() {
        return new Shop();
    }

    @Override
    public RequestParams newParams() {
        return AuthParams.buildCommonParams(ownContext);
    }

    @Override
    public String listKey() {
        return "shops";
    }

    @Override
    public String apiPath() {
        ApiUrls apiUrls = new ApiUrls(ownContext);
        // The path is baseUrl, then the Mpl v4 API path, then the string resource, read through
        // the static ApiUrls.context.
        StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        return TextBuilder.appendResource(ApiUrls.context, R.string.api_get_official_recommend_store_list, builder);
    }
}
