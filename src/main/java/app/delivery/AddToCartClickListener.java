/*
 * Sends an add-to-cart request when the button is tapped. It builds an ItemRequest from the owning
 * adapter's context, the JAN code and a count of 1, then fills the common auth parameters with
 * "jan" and "qty". It assembles the endpoint from the base URL, the v4 Mpl API path and the
 * add-cart string resource. The reply goes to a RegisterCallback that wraps the adapter's
 * addCallback.
 */
package app.delivery;

import android.content.Context;
import android.view.View;

import app.api.ItemRequest;
import app.api.RegisterCallback;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import app.image.RequestParams;

import app.util.TextBuilder;

import net.velnebex.passport.android.fi.R;

/**
 * Add to cart button click listener
 */
public class AddToCartClickListener implements View.OnClickListener {

    /**
     * JAN code of the product to add to cart
     */
    public final String janCode;

    /**
     * Supplies both the context for the request and the addCallback that receives the result.
     */
    public final FavoriteProductAdapter owner;

    public AddToCartClickListener(final FavoriteProductAdapter owner, final String janCode) {
        this.owner = owner;
        this.janCode = janCode;
    }

    @Override
    public void onClick(final View view) {
        final ItemRequest request = new ItemRequest(owner.context, janCode, 1);
        final ItemRequest.ItemListener callback = owner.addCallback;
        final RequestParams params = AuthParams.buildCommonParams(request.context);
        // The "jan" and "qty" values are read back from the request's name and type fields, not
        // from janCode and the literal 1 directly.
        params.params.put("jan", request.name);
        params.params.put("qty", String.valueOf(request.type));
        final Context context = request.context;
        final ApiUrls urls = new ApiUrls(context);
        final StringBuilder url = new StringBuilder().append(ApiUrls.baseUrl)
                .append(urls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        // The endpoint is the base URL, then the versioned API path, then the add-cart resource
        // text appended by TextBuilder.
        request.sendRequest(TextBuilder.appendResource(ApiUrls.context, R.string.api_add_cart, url),
                new RegisterCallback(request, callback), params, false);
    }
}
