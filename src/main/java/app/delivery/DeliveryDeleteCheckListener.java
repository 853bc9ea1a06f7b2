/*
 * Copies a tapped checkbox's state into the flagged field of the matching item in
 * DeliveryDeleteAdapter's static list, then notifies the fragment listener.
 */
package app.delivery;

import android.view.View;

import app.delivery.holder.DeliveryItemHolder;
import net.velnebex.passport.android.view.fragment.favorite.DeliveryListDeleteFragment.DeliveryListDeleteFragmentListener;

public class DeliveryDeleteCheckListener implements View.OnClickListener {
    public final DeliveryDeleteAdapter adapter;
    public final int position;
    public final DeliveryItemHolder holder;

    public DeliveryDeleteCheckListener(DeliveryDeleteAdapter adapter, int position, DeliveryItemHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // The checkbox has already toggled itself before onClick runs, so isChecked gives the new
        // state and no flip is needed here.
        DeliveryDeleteAdapter.deliveries.get(position).flagged = holder.deleteCheck.isChecked();

        ((DeliveryListDeleteFragmentListener) adapter.listener).onSelectionChanged();
    }
}
