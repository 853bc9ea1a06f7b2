/*
 * Paged loader for country check-in history. Like CheckinHistoryRequest, it yields ShopCheckin
 * items under list key "checkin" from a Mpl v4 path. Unlike it, it sends only the common auth
 * params, with no num entry, and does not override cacheKey.
 */
package app.api;

import android.content.Context;

import net.velnebex.passport.android.fi.R;

import app.image.RequestParams;
import app.model.JsonModel;
import app.model.ShopCheckin;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import app.util.TextBuilder;

public class CountryCheckinRequest extends PagedLoader<ShopCheckin> {


    public CountryCheckinRequest(Context context) {
        super(context);
    }

    @Override
    public JsonModel newItem() {
        return new ShopCheckin();
    }

    @Override
    public RequestParams newParams() {
        return AuthParams.buildCommonParams(ownContext);
    }

    @Override
    public String listKey() {
        return "checkin";
    }

    @Override
    public String apiPath() {
        ApiUrls apiUrls = new ApiUrls(ownContext);
        StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        return TextBuilder.appendResource(ApiUrls.context, R.string.api_get_country_checkin_history, builder);
    }
}
