/*
 * Tells the server that a news item was read. The URL comes from the application context, while
 * the saved auth parameters come from the caller's context. The news id is added and the request
 * is sent through sendRequest, with a callback that ignores every outcome.
 */
package app.api;

import android.content.Context;

import app.image.RequestParams;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import app.util.TextBuilder;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.News;

import org.json.JSONObject;

public class NewsReadApi extends ApiClient {
    public NewsReadApi() {
        super(MujiApplication.appContext);
    }

    /**
     * Builds the read-news URL from the Mpl v4 path and sends newsId with the saved auth
     * parameters. With saveCache true, a successful answer is written to the cache and the earlier
     * cached copy is returned by sendRequest but discarded here.
     */
    public void readNews(News news, Context context) {
        Context appContext = MujiApplication.appContext;
        ApiUrls apiUrls = new ApiUrls(appContext);
        StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        String apiUrl = TextBuilder.appendResource(ApiUrls.context, R.string.api_read_news, builder);
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onError(int i) {
            }

            @Override
            public void onFailure(String str) {
            }

            @Override
            public void onSuccess(JSONObject object) {
            }
        };
        AuthParams authParams = new AuthParams(context);
        String newsId = news.newsId;
        RequestParams savedParams = authParams.buildSavedParams();
        savedParams.params.put("newsId", newsId);
        // Fire and forget: failures and error codes are dropped by the empty callback.
        sendRequest(apiUrl, callback, savedParams, true);
    }
}
