/*
 * Loads pages of news through PagedLoader from baseUrl + "api/mpl/v4" + the news-list resource.
 * The parameters are the common auth set plus num, whose page size comes from a string resource,
 * and each element under "news" becomes a News. cacheKey removes the per-call auth key and
 * timestamp so that repeated requests share a cache entry.
 */
package app.net.myshop;

import android.content.Context;

import app.image.RequestParams;
import app.model.JsonModel;
import app.api.PagedLoader;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;

import java.io.Serializable;
import java.util.Map;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.News;

/**
 * Jsonを取得しニュースリストを作成
 *
 */
public class NewsListRequest extends PagedLoader<News> implements Serializable {

    public NewsListRequest(Context context) {
        super(context);
    }

    /**
     * ニュースAPIパスを取得
     */
    @Override
    public String apiPath() {
        ApiUrls apiUrls = new ApiUrls(context);
        StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        builder.append(ApiUrls.context.getString(R.string.api_get_muji_news_list));
        return builder.toString();
    }


    /**
     * 空のJsonModel
     * @return News a empty newsList
     */
    @Override
    public JsonModel newItem() {
        return new News();
    }

    /**
     * リスト情報を照会
     * @return リスト情報
     */
    @Override
    public String listKey() {
        return "news";
    }

    /**
     *    リクエストパラメータを構築します
     */
    @Override
    public RequestParams newParams() {
        AuthParams authParams = new AuthParams(context);
        // buildCommonParams is static and stamps the current time; the argument is the static
        // context the constructor just assigned.
        RequestParams requestParams = authParams.buildCommonParams(authParams.context);

        // The page size comes from a string resource rather than being fixed as in the favorite
        // requests.
        String newsShowNum = AuthParams.context.getString(R.string.get_muji_news_list_num);
        requestParams.params.put("num", newsShowNum);
        return requestParams;
    }

    @Override
    public String cacheKey() {
        RequestParams cacheKeyParams = new RequestParams();
        for (Map.Entry<String, String> entry : params.params.entrySet()) {
            // Excluding the key and timestamp, which change each second, keeps the cache key
            // identical for the same news query.
            if (!entry.getKey().equals("app_auth_key") && !entry.getKey().equals("app_timestamp")) {
                cacheKeyParams.params.put(entry.getKey(), entry.getValue());
            }
        }
        return buildQueryUrl(apiPath(), cacheKeyParams);
    }
}
