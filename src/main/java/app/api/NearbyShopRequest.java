/*
 * Paged loader for shops near a point, yielding Shop items under list key "shops" from the Mpl v4
 * nearby-store path, with the common auth params as its base request params.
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

public class NearbyShopRequest extends PagedLoader<Shop> {
	
    public NearbyShopRequest(Context context) {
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

    /**
     * Adds location filters through putParam, converting each number with String.valueOf. For
     * example, (35.5, 139.25, 2.0f, "1") sends latitude "35.5", longitude "139.25", dist "2.0" and
     * mainShopFlag "1".
     */
    public void setSearchParams(double currentLat, double currentLng,
            float viewRange, String mainShopFlag) {
        putParam("latitude", String.valueOf(currentLat));
        putParam("longitude", String.valueOf(currentLng));
        putParam("dist", String.valueOf(viewRange));
        putParam("mainShopFlag", mainShopFlag);
    }
    
    @Override
    public String apiPath() {
        ApiUrls apiUrls = new ApiUrls(ownContext);
        StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        return TextBuilder.appendResource(ApiUrls.context, R.string.api_get_nearby_store_list, builder);
    }
}
