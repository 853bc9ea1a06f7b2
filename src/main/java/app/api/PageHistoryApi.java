/*
 * Loads the user's page history as a paged list read from the "page_history" key, with PageHistory
 * as the item type. It can also rebuild the last answer from the on-disk cache without any network
 * call.
 */
package app.api;

import android.content.Context;

import app.image.RequestParams;
import app.model.JsonModel;
import app.model.category.PageHistory;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import app.util.TextBuilder;
import net.velnebex.passport.android.fi.R;

import org.json.JSONObject;

public class PageHistoryApi extends PagedLoader<Object> {
    public PageHistoryApi(Context context) {
        super(context);
    }

    @Override
    public JsonModel newItem() {
        return new PageHistory();
    }

    @Override
    public RequestParams newParams() {
        return AuthParams.buildCommonParams(this.ownContext);
    }

    @Override
    public String apiPath() {
        Context context = this.ownContext;
        ApiUrls apiUrls = new ApiUrls(context);
        StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        return TextBuilder.appendResource(ApiUrls.context, R.string.api_get_page_history, builder);
    }

    @Override
    public String listKey() {
        return "page_history";
    }

    public PageHistory getPageHistory() {
        // Builds fresh default params and removes the auth key and timestamp before building the
        // key; buildQueryUrl excludes those two as well.
        RequestParams newParams = newParams();
        newParams.params.remove("app_auth_key");
        newParams.params.remove("app_timestamp");
        // Looks up the cached response file for the query URL of this endpoint and returns null
        // when none exists or it cannot be parsed.
        JSONObject cachedResponse = loadCachedResponse(buildQueryUrl(apiPath(), newParams));
        if (cachedResponse == null) {
            return null;
        }
        cachedResponse.toString();
        return new PageHistory(cachedResponse);
    }
}
