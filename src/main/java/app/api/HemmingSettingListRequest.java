/*
 * Pages through purchase records from the hemming setting list endpoint, using saved auth
 * parameters and naming "hemming_setting_list" as the list key.
 */
package app.api;

import app.util.TextBuilder;

import android.content.Context;

import app.image.RequestParams;
import app.model.JsonModel;
import app.model.PurchaseRecord;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import net.velnebex.passport.android.fi.R;

public class HemmingSettingListRequest extends PagedLoader<PurchaseRecord> {


    public HemmingSettingListRequest(Context context) {
        super(context);
    }

    @Override
    public RequestParams newParams() {
        return new AuthParams(context).buildSavedParams();
    }

    @Override
    public String apiPath() {

        ApiUrls apiUrls = new ApiUrls(context);
        // The URL is the base URL, then the Mpl v4 API path, then the endpoint resource string, in
        // that order.
        StringBuilder baseUrl = new StringBuilder().append(ApiUrls.baseUrl).append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        return TextBuilder.appendResource(ApiUrls.context, R.string.api_get_hemming_setting_list, baseUrl);
    }

    @Override
    public JsonModel newItem() {
        return new PurchaseRecord();
    }

    @Override
    public String listKey() {
        return "hemming_setting_list";
    }
}
