/*
 * Sets up a PagedLoader for passport cart items. It takes the endpoint from the base URL, the Mpl
 * v4 path and a string resource, and sends the common auth parameters. Each entry of the answer's
 * "items" array is parsed into a CartItem.
 */
package app.api;

import android.content.Context;

import app.image.RequestParams;
import app.model.JsonModel;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import app.util.TextBuilder;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.CartItem;

public class CartApi extends PagedLoader<CartItem> {
    public CartApi(Context context) {
        super(context);
    }

    @Override
    public String apiPath() {
        Context context = this.ownContext;
        ApiUrls apiUrls = new ApiUrls(context);
        StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        return TextBuilder.appendResource(ApiUrls.context, R.string.api_get_passport_cart, builder);
    }

    @Override
    public RequestParams newParams() {
        return AuthParams.buildCommonParams(this.ownContext);
    }

    @Override
    public JsonModel newItem() {
        return new CartItem();
    }

    @Override
    public String listKey() {
        return "items";
    }
}
