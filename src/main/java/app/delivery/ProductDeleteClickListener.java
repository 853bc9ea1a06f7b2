/*
 * Confirms and then deletes a favorite product. A tap shows a cancelable dialog, and only the
 * positive button sends the delete request. That request carries the JAN code with the common auth
 * parameters to the v4 Mpl delete-favorite endpoint. The reply goes through DeleteReplyCallback,
 * which wraps the adapter's shared deleteCallback, and a Runnable that records this row's product
 * in owner.pendingProduct.
 */
package app.delivery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import app.api.FavoriteProductApi;
import app.api.ResponseCallback;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import app.image.RequestParams;

import app.util.TextBuilder;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.FavoriteProduct;

/**
 * Favorite delete button click listener
 */
public class ProductDeleteClickListener implements View.OnClickListener {
    /**
     * Stored in owner.pendingProduct when a reply comes back, while janCode is the value actually
     * sent to the server.
     */
    public final FavoriteProduct product;
    public final String janCode;
    public final FavoriteProductAdapter owner;

    public ProductDeleteClickListener(final FavoriteProductAdapter owner,
                                        final FavoriteProduct product, final String janCode) {
        this.owner = owner;
        this.product = product;
        this.janCode = janCode;
    }

    @Override
    public void onClick(final View view) {
        // Built on the adapter's context, the same context that supplies the dialog's strings.
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(owner.context);

        alertDialogBuilder
                .setMessage(owner.context.getString(R.string.favorite_delete_button_message))
                .setCancelable(true)
                .setPositiveButton(owner.context.
                        getString(R.string.favorite_delete_button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {

                        // Each confirmation creates a fresh API object, so confirming again sends
                        // a separate request.
                        final FavoriteProductApi api = new FavoriteProductApi(owner.context);
                        // The reply stores its own product in pendingProduct just before the
                        // shared delete callback handles a success.
                        final ResponseCallback callback = new DeleteReplyCallback(owner.deleteCallback, new Runnable() {
                            @Override
                            public void run() {
                                // Because deleteCallback is shared by every row, this field is how
                                // it learns which product the reply concerns.
                                owner.pendingProduct = product;
                            }
                        });
                        final RequestParams params = AuthParams.buildCommonParams(api.context);
                        params.params.put("jan", janCode);
                        final Context context = api.context;
                        final ApiUrls urls = new ApiUrls(context);
                        // Base URL plus versioned path, with the delete-favorite resource appended
                        // when the request is sent.
                        final StringBuilder url = new StringBuilder().append(ApiUrls.baseUrl)
                                .append(urls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
                        api.sendRequest(TextBuilder.appendResource(ApiUrls.context, R.string.api_delete_favorite_product, url),
                                callback, params, false);

                    }
                })
                .setNegativeButton(owner.context.getString(R.string.favorite_delete_button_cancel), null);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
