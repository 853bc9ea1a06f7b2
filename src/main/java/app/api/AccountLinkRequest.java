/*
 * Base class for account link and unlink calls. Subclasses supply the link, unlink and
 * link-confirmation URLs. getUrlForType picks one of them by numeric kind, and request sends the
 * unlink call with saved auth parameters.
 */
package app.api;

import android.content.Context;

import app.image.RequestParams;
import app.net.api.AuthParams;
import org.json.JSONObject;

public abstract class AccountLinkRequest extends ContextRequest{
    public Context context;
    public AccountLinkRequest(Context context){
        super(context);
        this.context = context;
    }
    public abstract String getLinkUrl();
    public abstract String getUnlinkUrl();
    public abstract String getLinkConfirmUrl();

    // 1: link, 2: unlink, 3: link confirmation
    public String getUrlForType(int type) {
        // Any type other than 1, 2 or 3 yields null, and a subclass may also return null for a
        // kind it does not support.
        switch(type) {
            case 1: {
                return this.getLinkUrl();
            }
            case 2: {
                return this.getUnlinkUrl();
            }
            case 3: {
                return this.getLinkConfirmUrl();
            }
            default: {
                return null;
            }
        }
    }

    public JSONObject request(ResponseCallback callback){
        AuthParams authParams = new AuthParams(this.context);
        RequestParams buildSavedParams = authParams.buildSavedParams();
        return sendRequest(getUrlForType(2), callback, buildSavedParams, false);
    }
}
