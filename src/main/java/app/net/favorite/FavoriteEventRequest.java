/*
 * Loads pages of favorite events through PagedLoader from baseUrl + "api/event/v1" + the
 * favorite-events resource. The parameters come from buildSavedParams with max=20, and each
 * element under "events" becomes a FavoriteEvent. cacheKey drops app_auth_key and app_timestamp so
 * that cached pages can be found again.
 */
package app.net.favorite;

import android.content.Context;

import app.image.RequestParams;
import app.model.JsonModel;
import app.api.PagedLoader;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;

import java.util.Map;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.favorite.FavoriteEvent;

/**
 * お気に入りイベント一覧リクエスト
 *
 */
public class FavoriteEventRequest extends PagedLoader<FavoriteEvent> {
    public FavoriteEventRequest(Context context) {
        super(context);
    }

    @Override
    public String apiPath() {
        ApiUrls apiUrls = new ApiUrls(context);
        StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(apiUrls.buildApiPath(ApiUrls.ServerName.Event, ApiUrls.ApiVersion.v1));
        builder.append(ApiUrls.context.getString(R.string.api_get_favorite_events));
        return builder.toString();
    }

    @Override
    public JsonModel newItem() {
        return new FavoriteEvent();
    }

    @Override
    public String listKey() {
        return "events";
    }

    @Override
    public RequestParams newParams() {
        // A new AuthParams resets startTimestamp, so the saved-params timestamp is the moment this
        // method runs.
        RequestParams requestParams = new AuthParams(context).buildSavedParams();

        // 取得件数
        requestParams.params.put("max", String.valueOf(20));
        return requestParams;
    }

    @Override
    public String cacheKey() {
        RequestParams cacheKeyParams = new RequestParams();
        for (Map.Entry<String, String> entry : params.params.entrySet()) {
            // Only the stable parameters, such as barcodeNo, appType and max, shape the key.
            if (!entry.getKey().equals("app_auth_key") && !entry.getKey().equals("app_timestamp")) {
                cacheKeyParams.params.put(entry.getKey(), entry.getValue());
            }
        }

        return buildQueryUrl(apiPath(), cacheKeyParams);
    }
}
