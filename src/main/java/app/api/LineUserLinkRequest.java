/*
 * Links a LINE user id to the account and supplies the unlink URL used by the inherited request
 * method. It has no confirmation URL, so getUrlForType(3) returns null.
 */
package app.api;

import app.util.TextBuilder;

import android.content.Context;

import app.image.RequestParams;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import app.util.AppUtils;
import net.velnebex.passport.android.fi.R;

import org.json.JSONObject;

public class LineUserLinkRequest extends AccountLinkRequest {
    public LineUserLinkRequest(Context context) {
        super(context);
    }

    @Override
    public String getLinkUrl() {
        ApiUrls apiUrls = new ApiUrls(context);
        // Built as the base URL, then the Mpl v4 API path, then the link resource string.
        StringBuilder baseUrl = new StringBuilder().append(ApiUrls.baseUrl).append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        return TextBuilder.appendResource(ApiUrls.context, R.string.api_link_line_user_id, baseUrl);
    }

    @Override
    public String getUnlinkUrl() {
        ApiUrls apiUrls = new ApiUrls(context);
        StringBuilder baseUrl = new StringBuilder().append(ApiUrls.baseUrl).append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        return TextBuilder.appendResource(ApiUrls.context, R.string.api_unlink_line_user_id, baseUrl);
    }

    @Override
    public String getLinkConfirmUrl() {
        return null;
    }

    /**
     * Sends common auth params to the link URL with the raw id and an MD5 of a fixed prefix
     * followed by the id. Changing the prefix or the concatenation order changes the hash that is
     * sent.
     */
    public JSONObject linkLineUserId(ResponseCallback callback, String userId){
        RequestParams buildCommonParams = AuthParams.buildCommonParams(context);
        buildCommonParams.params.put("lineuserId", userId);
        String str = "HASH_SALT_PLACEHOLDER" + userId;
        buildCommonParams.params.put("lineuserId_hash", AppUtils.md5(str));
        return sendRequest(getUrlForType(1), callback, buildCommonParams, false);
    }
}
