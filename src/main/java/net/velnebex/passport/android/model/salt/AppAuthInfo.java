package net.velnebex.passport.android.model.salt;

import org.json.JSONObject;

/**
 * The app auth key that the barcode PIN check hands back.
 */
public class AppAuthInfo {

    public String appAuthKey;

    public AppAuthInfo(JSONObject json) {
        appAuthKey = json.optString("app_auth_key", "");
    }
}
