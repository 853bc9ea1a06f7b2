/*
 * Paged loader for the user's check-in history, building ShopCheckin items with "checkin" as its
 * list key from the Mpl v4 check-in history path. Requests carry the common auth params plus num
 * "10", and the cache key drops the per-request auth values. recordCheckin keeps a separate local
 * record, in the "checkinShops" preference, of when each shop was last checked in.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import net.velnebex.passport.android.fi.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.image.RequestParams;
import app.model.JsonModel;
import app.model.ShopCheckin;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import app.util.TextBuilder;

/**
 * 過去のチェックインを取得します。
 * 
 */
public class CheckinHistoryRequest extends PagedLoader<ShopCheckin> {

    public CheckinHistoryRequest(Context context) {
        super(context);
    }

    @Override
    public JsonModel newItem() {
        return new ShopCheckin();
    }

    @Override
    public RequestParams newParams() {
        RequestParams params = AuthParams.buildCommonParams(ownContext);
        params.params.put("num", String.valueOf(10));
        return params;
    }

    /**
     * The key is taken from this loader's own params.
     */
    @Override
    public String cacheKey() {
        // 認証キーとタイムスタンプを除いたパラメータでキーを作る
        RequestParams buildParamsForCache = new RequestParams();
        // Copies every param except app_auth_key and app_timestamp, so requests that differ only
        // in those values share one key. For example, {num=10, app_auth_key=K, app_timestamp=T}
        // yields the key for {num=10} on apiPath().
        for (Iterator<Map.Entry<String, String>> iter = params.params
                .entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey();
            String val = entry.getValue();
            if (!key.equals("app_auth_key") && !key.equals("app_timestamp")
                    ) {
                buildParamsForCache.params.put(key, val);
            }
        }
        String cacheKey = buildQueryUrl(apiPath(), buildParamsForCache);
        return cacheKey;
    }

    @Override
    public String apiPath() {
        ApiUrls apiUrls = new ApiUrls(ownContext);
        StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        return TextBuilder.appendResource(ApiUrls.context, R.string.api_get_checkin_history, builder);
    }

    @Override
    public String listKey() {
        return "checkin";
    }

    /**
     * チェックインの履歴を記録します。
     * 
     * @param shopId
     */
    public void recordCheckin(String shopId) {
        // ショップのチェックイン時間を保存します。
        try {

            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(ownContext);
            
            // Stored as one JSON object mapping shop ID to check-in time in epoch milliseconds; an
            // absent or empty preference starts a new object.
            String jsonStr = prefs.getString("checkinShops", "");
            jsonStr = jsonStr == null || jsonStr.equals("") ? "" : jsonStr;
            
            // Stored text that is not valid JSON throws here, and the catch leaves the preference
            // unchanged.
            JSONObject checkinShops = jsonStr.length() > 0 ? new JSONObject(
                    jsonStr) : new JSONObject();
           
            // A repeat check-in at the same shop replaces its earlier time.
            checkinShops.put(shopId, new Date().getTime());

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ownContext).edit();
            editor.putString("checkinShops", checkinShops.toString());
            // commit() writes synchronously on the calling thread.
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
