/*
 * Fetches the active gift list and reconciles it with the last cached response for the same query.
 * load builds the parameters and URL, then reads and parses the cached response before sending the
 * request. On success it reports the fresh list with the number of gifts absent from the cache. On
 * error or failure it falls back to the cached gifts whenever a cached response exists. The
 * callback field must be set before results arrive, or they are dropped.
 */
package app.api;

import app.util.TextBuilder;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.image.RequestParams;
import app.model.Gift;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import net.velnebex.passport.android.fi.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftListRequest extends ContextRequest {
    public Context context;
    public GiftListCallback callback;

    public GiftListRequest(Context context){
        super(context);
        this.context = context;
    }

    public void load(final boolean refresh) {
        final RequestParams params = this.createBaseParams();
        final String url = this.buildUrl();
        final String queryUrl = this.buildQueryUrl(url, params);
        // The cache is looked up by the URL with its query parameters, so only a response for the
        // same parameters matches.
        final JSONObject loadCachedResponse = this.loadCachedResponse(queryUrl);
        final List<Gift> parseGifts = this.parseGifts(loadCachedResponse);
        this.sendRequest(this.buildUrl(), new ResponseCallback() {
            @Override
            public void onError(final int status) {
                if (GiftListRequest.this.callback == null) {
                    return;
                }
                // A cached response, even one without gifts, turns the error into a cache result
                // with zero new gifts. onError is reached only when nothing was cached.
                if (loadCachedResponse != null) {
                    GiftListRequest.this.callback.onGiftsLoaded(parseGifts, 0);
                    return;
                }
                GiftListRequest.this.callback.onError(status);
            }

            @Override
            public void onFailure(final String s) {
                if (GiftListRequest.this.callback == null) {
                    return;
                }
                if (loadCachedResponse != null) {
                    GiftListRequest.this.callback.onGiftsLoaded(parseGifts, 0);
                    return;
                }
                GiftListRequest.this.callback.onFailure(s);
            }

            @Override
            public void onSuccess(final JSONObject jsonObject) {
                if (GiftListRequest.this.callback == null) {
                    return;
                }
                final List<Gift> gifts = GiftListRequest.this.parseGifts(jsonObject);
                // count gifts that were not in the cached response
                int newCount = 0;
                for (final Gift gift : gifts) {
                    if (!parseGifts.contains(gift)) {
                        newCount++;
                    }
                }
                GiftListRequest.this.callback.onGiftsLoaded(gifts, newCount);
            }
        }, params, refresh);
    }

    /**
     * Returns an empty list for a null object, for a missing or null "gifts" entry, or on any
     * JSONException. Gifts parsed before an exception are discarded rather than returned.
     */
    public final List<Gift> parseGifts(final JSONObject jsonObject) {
        final ArrayList<Gift> list = new ArrayList<Gift>();
        if (jsonObject != null && jsonObject.has("gifts") && !jsonObject.isNull("gifts")) {
            try {
                final JSONArray jsonArray = jsonObject.getJSONArray("gifts");

                for (int i = 0; i < jsonArray.length(); ++i) {
                    final Gift gift = new Gift();
                    gift.parse(jsonArray.getJSONObject(i));
                    list.add(gift);
                }
                return list;
            }
            catch (JSONException ex) {
                list.clear();
                return list;
            }
        }
        return list;
    }

    /**
     * Common auth parameters plus fixed giftType and activeFlag values. The same params object
     * feeds both the cache key and the request.
     */
    public final RequestParams createBaseParams() {
        final RequestParams buildCommonParams = AuthParams.buildCommonParams(this.context);
        buildCommonParams.params.put("giftType", "2");
        buildCommonParams.params.put("activeFlag", "1");
        return buildCommonParams;
    }

    public final String buildUrl() {
        final ApiUrls apiUrls = new ApiUrls(this.context);
        final StringBuilder sb = new StringBuilder();
        sb.append(ApiUrls.baseUrl);
        sb.append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        return TextBuilder.appendResource(ApiUrls.context, R.string.api_get_gift_list, sb);
    }

    public interface GiftListCallback {
        void onError(int error);

        void onFailure(String message);

        void onGiftsLoaded(List<Gift> gifts, int count);
    }
}
