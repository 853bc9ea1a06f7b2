/*
 * Account-link request for SNS sign-in. It builds the link and unlink URLs from the base URL, a v4
 * API path and string resources. It sends login and unlink requests that carry the saved auth
 * parameters plus the SNS id and user id.
 */
package app.api;

import app.util.TextBuilder;

import android.content.Context;

import app.image.RequestParams;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;

import net.velnebex.passport.android.fi.R;

import org.json.JSONObject;

public class SnsApi extends AccountLinkRequest {

    public SnsApi(Context context) {
        super(context);
    }

    /**
     * No confirm step for SNS linking, so this returns null.
     */
    @Override
    public String getLinkConfirmUrl() {
        return null;
    }

    @Override
    public String getLinkUrl() {
        // Link and unlink URLs share the same base and v4 path prefix; only the appended string
        // resource differs.
        ApiUrls urls = new ApiUrls(context);
        StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(urls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        return TextBuilder.appendResource(ApiUrls.context, R.string.api_link_sns, builder);
    }

    @Override
    public String getUnlinkUrl() {
        ApiUrls urls = new ApiUrls(context);
        StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(urls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        return TextBuilder.appendResource(ApiUrls.context, R.string.api_unlink_sns, builder);
    }

    public JSONObject requestSnsLogin(ResponseCallback listener, String SNSid, String userId) {
        AuthParams params = new AuthParams(context);
        RequestParams param = params.buildSavedParams();
        param.params.put("SNS", SNSid);
        // The app id sent with a login comes from the facebook_app_id string resource, not from
        // the caller.
        String appName = AuthParams.context.getString(R.string.facebook_app_id);
        param.params.put("appId", appName);
        param.params.put("userId", userId);
        return sendRequest(getUrlForType(1), listener, param, false);
    }

    /**
     * Same saved auth parameters as login, but without the app id.
     */
    public JSONObject requestSnsUnlink(ResponseCallback listener, String SNSid, String userId) {
        AuthParams params = new AuthParams(context);
        RequestParams param = params.buildSavedParams();
        param.params.put("SNS", SNSid);
        param.params.put("userId", userId);
        return sendRequest(getUrlForType(2), listener, param, false);
    }


}
