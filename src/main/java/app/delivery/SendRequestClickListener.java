/*
 * Dialog button handler that starts the add-to-delivery flow. It creates a DeliveryListApi,
 * attaches a DeliveryAddCallback for the product ID, then fetches the list, and the callback
 * appends the product once the list arrives.
 */
package app.delivery;

import android.content.DialogInterface;

import app.api.DeliveryListApi;

/**
 * Dialog click listener that adds the product to the delivery list
 */
public class SendRequestClickListener implements DialogInterface.OnClickListener {
    public final String productId;
    public final String productName;
    public final FavoriteProductAdapter owner;

    public SendRequestClickListener(final FavoriteProductAdapter owner, final String productId, final String productName) {
        this.owner = owner;
        this.productId = productId;
        this.productName = productName;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final DeliveryListApi request = new DeliveryListApi(owner.context);
        // The listener must be attached before fetchPage so the result reaches it, and productId
        // is passed as the callback's JAN code.
        request.listener = new DeliveryAddCallback(owner, request, productId);
        request.fetchPage();
    }
}
