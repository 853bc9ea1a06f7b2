/*
 * Loads pages of favorite articles through PagedLoader. The URL is baseUrl + "api/mpl/v4" + the
 * favorite-article resource, the parameters are the common auth set plus num=20, and each element
 * under "news" becomes a FavoriteArticle. The cache key omits the auth key and timestamp, so a
 * request with the same other parameters hits the same cache entry.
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
import net.velnebex.passport.android.model.favorite.FavoriteArticle;

/**
 * お気に入りコンテンツ一覧リクエスト
 *
 */
public class FavoriteArticleRequest extends PagedLoader<FavoriteArticle> {
    public FavoriteArticleRequest(Context context) {
        super(context);
    }

    @Override
    public String apiPath() {
        // Constructing ApiUrls refreshes the static baseUrl and context that the next lines read.
        ApiUrls apiUrls = new ApiUrls(context);
        StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        builder.append(ApiUrls.context.getString(R.string.api_get_favorite_article));
        return builder.toString();
    }

    @Override
    public JsonModel newItem() {
        return new FavoriteArticle();
    }

    @Override
    public String listKey() {
        return "news";
    }

    @Override
    public RequestParams newParams() {
        // The common builder stamps the current time, so every call yields a new app_auth_key.
        RequestParams requestParams = AuthParams.buildCommonParams(context);

        // 取得件数
        requestParams.params.put("num", String.valueOf(20));
        return requestParams;
    }

    @Override
    public String cacheKey() {
        RequestParams cacheKeyParams = new RequestParams();
        for (Map.Entry<String, String> entry : params.params.entrySet()) {
            // These two values change every second, so leaving them in would give each request a
            // different key and the cache would never be reused.
            if (!entry.getKey().equals("app_auth_key") && !entry.getKey().equals("app_timestamp")) {
                cacheKeyParams.params.put(entry.getKey(), entry.getValue());
            }
        }

        return buildQueryUrl(apiPath(), cacheKeyParams);
    }
}
