/*
 * Reports whether the account has a shopping cart through notifyConnectionChanged.
 * fetchShoppingCartStatus first notifies from the cached response. Unless cacheOnly is set, it
 * then requests fresh status and notifies again on success. An account without a netstore id is
 * reported as false, and no request is made.
 */
package app.api;

import app.util.TextBuilder;

import android.content.Context;
import android.text.TextUtils;

import app.image.RequestParams;
import app.model.Account;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.fi.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingCartStatusRequest extends ContextRequest {
    public Context context;

    public ShoppingCartStatusRequest(Context context) {
        super(context);
        this.context = context;
    }

    public void fetchShoppingCartStatus(final boolean cacheOnly) {
        // A null context returns without any notification.
        if (this.context == null) {
            return;
        }
        final Account cachedAccount = new AccountApi(this.context).loadCachedAccount();
        // If there is no cached account or the netstoreId is empty, the request is skipped and
        // false is reported at the end.
        if (cachedAccount != null && !TextUtils.isEmpty((CharSequence)cachedAccount.netstoreId)) {
            final ApiUrls apiUrls = new ApiUrls(this.context);
            final StringBuilder sb = new StringBuilder();
            sb.append(ApiUrls.baseUrl);
            sb.append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
            final String url = TextBuilder.appendResource(ApiUrls.context, R.string.api_has_shopping_cart, sb);
            final RequestParams buildCommonParams = AuthParams.buildCommonParams(this.context);
            final String queryUrl = this.buildQueryUrl(url, buildCommonParams);
            final JSONObject loadCachedResponse = this.loadCachedResponse(queryUrl);
            boolean hasShoppingCart = false;
            readCache:
            {
                // The cached value counts only if "hasShoppingCart" is present and true. No cache,
                // a false value or a JSONException all give false.
                if (loadCachedResponse != null) {
                    try {
                        if (loadCachedResponse.has("hasShoppingCart") && loadCachedResponse.getBoolean("hasShoppingCart")) {
                            hasShoppingCart = true;
                            break readCache;
                        }
                        hasShoppingCart = false;
                    }
                    catch (JSONException ex) {
                        hasShoppingCart = false;
                    }
                }
            }
            // Notifies before any network call, so listeners get the cached state at once.
            MujiApplication.notifyConnectionChanged(hasShoppingCart);
            if (cacheOnly) {
                return;
            }
            // Errors and failures notify nothing, so the cached state stays the last one reported.
            // The final argument is true here, unlike the other requests.
            this.sendRequest(url, new ResponseCallback() {
                @Override
                public void onError(final int status) {
                }

                @Override
                public void onFailure(final String s) {
                }

                @Override
                public void onSuccess(final JSONObject jsonObject) {
                    // A success body without the key, or with a non-boolean value, leaves the
                    // earlier notification in place.
                    if (jsonObject.has("hasShoppingCart")) {
                        try {
                            MujiApplication.notifyConnectionChanged(jsonObject.getBoolean("hasShoppingCart"));
                        }
                        catch (JSONException ex) {
                        }
                    }
                }
            }, buildCommonParams, true);
            return;
        }
        MujiApplication.notifyConnectionChanged(false);
    }
}
