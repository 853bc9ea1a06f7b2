/*
 * Fetches, reads back, updates and locally patches the user's push-notification settings, which
 * hold a reminder flag and a campaign flag. fetchPushStatus, getPushStatus and savePushStatus all
 * start from the push-status URL plus the saved authentication parameters. As a result,
 * buildQueryUrl gives getPushStatus and savePushStatus the same key when they read the cached
 * reply through loadCachedResponse. updatePushStatus posts new flags to a separate endpoint, and
 * savePushStatus writes the same flags into the cached reply. A later getPushStatus then reflects
 * them without a new fetch.
 */
package app.api.pushstatus;

import android.content.Context;

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.image.CacheManager;
import app.image.RequestParams;
import app.model.notify.NotifySettings;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;

import app.util.TextBuilder;

import net.velnebex.passport.android.fi.R;

import org.json.JSONObject;

public class PushStatusApi extends ApiClient {
    public Context context;

    public PushStatusApi(Context context) {
        super(context);
        this.context = context;
    }

    public void fetchPushStatus(final ResponseCallback responseCallback) {

        String rawUrl = new ApiUrls(context).getPushStatusUrl();
        RequestParams params = new AuthParams(context).buildSavedParams();
        JSONObject json = sendRequest(rawUrl, responseCallback, params, true);

        // A null callback is tolerated; onSuccess runs only when the reply parsed to non-null
        // JSON.
        if (json != null) {
            if (responseCallback != null) {
                responseCallback.onSuccess(json);
            }
        }
    }

    /**
     * Returns null when nothing is cached for the current parameters; otherwise it builds
     * NotifySettings from the cached JSON.
     */
    public NotifySettings getPushStatus() {
        final String rawUrl = new ApiUrls(context).getPushStatusUrl();

        RequestParams params = new AuthParams(context).buildSavedParams();
        // The URL and params must match what savePushStatus uses, or the two would read and write
        // different cache entries.
        final String queryUrl = buildQueryUrl(rawUrl, params);
        NotifySettings notifySettings = null;
        JSONObject json = loadCachedResponse(queryUrl);
        if (json == null) {
        }
        else {
            notifySettings = new NotifySettings(json);
        }
        return notifySettings;
    }

    public void updatePushStatus(ResponseCallback responseCallback, NotifySettings notifySettings) {

        ApiUrls urlBuilder = new ApiUrls(context);
        StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(urlBuilder.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        String url = TextBuilder.appendResource(ApiUrls.context, R.string.api_regist_push_status, builder);

        AuthParams authParams = new AuthParams(context);
        // notifySettings must be non-null. Its flag strings are sent as remindMessageFlag and
        // campaignMessageFlag.
        String remindFlag = notifySettings.remindFlag;
        String campaignFlag = notifySettings.campaignFlag;
        RequestParams params = authParams.buildSavedParams();
        params.params.put("remindMessageFlag", remindFlag);
        params.params.put("campaignMessageFlag", campaignFlag);

        JSONObject json = sendRequest(url, responseCallback, params, false);

        if (json != null && responseCallback != null) {
            responseCallback.onSuccess(json);
        }
    }

    /*
     * 更新後の値をローカルキャッシュに保存する。
     **/
    public void savePushStatus(NotifySettings notifySettings) {
        final String rawUrl = new ApiUrls(context).getPushStatusUrl();

        RequestParams params = new AuthParams(context).buildSavedParams();
        final String queryUrl = buildQueryUrl(rawUrl, params);
        JSONObject json = loadCachedResponse(queryUrl);

        // With no cached reply there is nothing to patch, so the new flags are dropped rather than
        // stored as a new cache entry.
        if (json == null) {
            return;
        }
        try {
            String remindFlag = notifySettings.remindFlag;
            String campaignFlag = notifySettings.campaignFlag;
            // The keys match those sent by updatePushStatus and overwrite the cached values in
            // place. Any exception, including a failed write, is caught and ignored.
            json.put("remindMessageFlag", remindFlag);
            json.put("campaignMessageFlag", campaignFlag);
            CacheManager.writeApiFile(context, queryUrl, json.toString().getBytes());
        } catch (Exception e) {
        }
    }
}
