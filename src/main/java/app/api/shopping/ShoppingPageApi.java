/*
 * Builds shopping-page information only from a cached API reply. The cache key is the
 * shopping-page URL plus the saved authentication parameters, run through buildQueryUrl. When no
 * reply is cached under that key the method returns null; otherwise the JSON is wrapped in
 * ShoppingPageInfo.
 */
package app.api.shopping;

import android.content.Context;

import app.api.ApiClient;
import app.image.RequestParams;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;

import net.velnebex.passport.android.model.shopping.ShoppingPageInfo;

import org.json.JSONObject;

public class ShoppingPageApi extends ApiClient {
    public Context context;

    public ShoppingPageApi(Context context) {
        super(context);
        this.context = context;
    }

    public ShoppingPageInfo getShoppingPageInfo() {
        RequestParams params = new AuthParams(context).buildSavedParams();
        final String rawUrl = new ApiUrls(context).getShoppingPageInfoUrl();
        final String queryUrl = buildQueryUrl(rawUrl, params);
        JSONObject json = loadCachedResponse(queryUrl);

        if (json == null) {
            return null;
        }

        json.toString();
        ShoppingPageInfo shoppingPageInfo = new ShoppingPageInfo(json);

        return shoppingPageInfo;
    }
}
