/*
 * Requests an automatic-login URL from the server and reads it back out of the reply.
 * requestAutoLogin adds the redirect URL to the saved authentication parameters and sends them to
 * a path under the v4 Mpl API with the last sendRequest flag false; getLoginUrl then pulls the
 * "loginUrl" string out of the resulting JSON.
 */
package app.api.autologin;

import android.content.Context;

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.image.RequestParams;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;

import app.util.TextBuilder;

import net.velnebex.passport.android.fi.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoLoginApi extends ApiClient {
    public Context context;

    public AutoLoginApi(Context context) {
        super(context);
        this.context = context;
    }

    public void requestAutoLogin(String redirectUrl, final ResponseCallback callback) {
        RequestParams params = new AuthParams(context).buildSavedParams();
        // The redirect target travels as an ordinary request parameter next to the saved
        // credentials.
        params.params.put("redirectUrl", redirectUrl);


        ApiUrls urlBuilder = new ApiUrls(context);
        StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(urlBuilder.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        String url = TextBuilder.appendResource(ApiUrls.context, R.string.api_get_auto_login_url, builder);

        JSONObject json = sendRequest(url, callback, params, false);

        // onSuccess is called here only when sendRequest returned parsed JSON.
        if (json != null) {
            callback.onSuccess(json);
        }
    }


    /**
     * Falls back to the initial value when the key is missing, holds JSON null, or cannot be read
     * as a string, so this never returns null.
     */
    public String getLoginUrl(JSONObject result) {
        String url = "";
        if (result.has("loginUrl")) {
            try {
                if (!result.isNull("loginUrl")) {
                    url = result.getString("loginUrl");
                }
            } catch (JSONException e) {
            }
        }
        return url;
    }

}
