/*
 * Supports only unlinking. The link and confirmation URLs are null, and the inherited request
 * method sends saved auth parameters to the unlink URL.
 */
package app.api;

import app.util.TextBuilder;

import android.content.Context;

import app.net.api.ApiUrls;
import net.velnebex.passport.android.fi.R;

public class MujiCardUnlinkRequest extends AccountLinkRequest {
    public MujiCardUnlinkRequest(Context context) {
        super(context);
    }

    @Override
    public String getLinkUrl() {
        // As a result, getUrlForType(1) and getUrlForType(3) return null for this class.
        return null;
    }

    @Override
    public String getUnlinkUrl() {
        ApiUrls apiUrls = new ApiUrls(context);
        StringBuilder baseUrl = new StringBuilder().append(ApiUrls.baseUrl).append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        return TextBuilder.appendResource(ApiUrls.context, R.string.api_unlink_muji_card, baseUrl);
    }

    @Override
    public String getLinkConfirmUrl() {
        return null;
    }
}
