/*
 * Handles the delivery-list fetch started by SendRequestClickListener. On success it takes the
 * cached deliveries and appends a new Delivery for the JAN code, with quantity 1 and today's date.
 * It then registers the whole list again, reporting to the adapter's addDeliveryCallback. Both
 * failure paths show the same add-error alert through the adapter.
 */
package app.delivery;

import app.api.DeliveryListApi;
import app.api.PagedLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.Delivery;

import org.json.JSONObject;

/**
 * Add item callback
 */
public class DeliveryAddCallback implements PagedLoader.LoadListener {
    public final FavoriteProductAdapter owner;

    public final DeliveryListApi request;

    public final String janCode;


    public DeliveryAddCallback(final FavoriteProductAdapter owner, final DeliveryListApi request,
                               final String janCode) {
        this.owner = owner;
        this.request = request;
        this.janCode = janCode;
    }

    @Override
    public void onSuccess(final JSONObject response) {
        // The new entry is added to this returned list, so the registration below sends the
        // existing deliveries plus the new one.
        final List<Delivery> deliveries = request.loadCachedItems();

        final Delivery current = new Delivery();
        current.jan = janCode;
        current.quantity = 1;

        // When product is added, a data will be added to the delivery. Given data is the current date.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.JAPAN);
        // The day boundary follows Helsinki time rather than the device's zone, so the stored date
        // can differ from the local calendar date near midnight.
        dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Helsinki"));
        current.addDate = dateFormat.format(new Date());

        deliveries.add(current);

        // The full list is registered, not just the new entry, and the outcome is reported through
        // the adapter's addDeliveryCallback.
        request.registerDeliveries(deliveries, owner.addDeliveryCallback);
    }

    @Override
    public void onFail(final PagedLoader<?> sender) {
        // The fail and error paths show the same title and description, so the user cannot tell
        // which one occurred.
        FavoriteProductAdapter.showAlert(owner, owner.context.getString(R.string.add_error),
                owner.context.getString(R.string.add_error_description));
    }

    @Override
    public void onError(final int page) {
        FavoriteProductAdapter.showAlert(owner, owner.context.getString(R.string.add_error),
                owner.context.getString(R.string.add_error_description));
    }
}
