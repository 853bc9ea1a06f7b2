/*
 * Handles a tap on a whole row of the delete list. It flips the row's checkbox, writes the new
 * state into that item's flagged field in DeliveryDeleteAdapter's static list and tells the
 * fragment listener the selection changed.
 */
package app.delivery;

import android.view.View;

import app.delivery.holder.DeliveryItemHolder;
import net.velnebex.passport.android.view.fragment.favorite.DeliveryListDeleteFragment.DeliveryListDeleteFragmentListener;

public class DeliveryCheckToggleListener implements View.OnClickListener {
    public final DeliveryDeleteAdapter adapter;
    public final DeliveryItemHolder holder;
    public final int position;

    public DeliveryCheckToggleListener(DeliveryDeleteAdapter adapter, DeliveryItemHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // チェックボックスのチェック状態を反転させる
        holder.deleteCheck.setChecked(!holder.deleteCheck.isChecked());
        // position was fixed at bind time and indexes the adapter's static copy, not the caller's
        // list.
        DeliveryDeleteAdapter.deliveries.get(position).flagged = holder.deleteCheck.isChecked();

        ((DeliveryListDeleteFragmentListener) adapter.listener).onSelectionChanged();
    }
}
