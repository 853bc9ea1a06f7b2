package app.api.voice;

import android.content.Context;

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import app.util.TextBuilder;

import net.velnebex.passport.android.fi.R;

/**
 * Keeps the context given to ApiClient. Its one request is the search suggestion.
 */
public class VoiceBaseApi extends ApiClient {
    public Context context;

    public VoiceBaseApi(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Asks for the categories and SKUs that match the query. The query comes URL-encoded and is
     * sent as the "keyword" parameter of the URL; the reply is not cached.
     */
    public void api2API(String encodedQuery, ResponseCallback callback) {
        ApiUrls urlBuilder = new ApiUrls(context);
        StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(urlBuilder.buildApiPath(ApiUrls.ServerName.Apl, ApiUrls.ApiVersion.v1));
        String url = TextBuilder.appendResource(ApiUrls.context, R.string.api_get_search_suggest, builder);
        sendRequest(url + "?keyword=" + encodedQuery, callback, AuthParams.buildCommonParams(context), false);
    }
}
