package app.myshop.follow;

import android.widget.CompoundButton;

/**
 * @description Stores the checked state of a shop's toggle button
 */
public class FollowShopCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final FollowShopAdapter adapter;
    public final FollowShopAdapter.FollowShopViewHolder holder;
    public final int position;

    /**
     * Constructor
     *
     * @param adapter The FollowShopAdapter
     * @param holder  The FollowShopViewHolder in recycler
     * @param pos     The position of item
     */
    public FollowShopCheckListener(FollowShopAdapter adapter,
                                   FollowShopAdapter.FollowShopViewHolder holder,
                                   int pos) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = pos;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        boolean checked = false;
        // The state comes from the holder's own toggle button, not from buttonView or isChecked.
        // It is stored under the shop code at the position fixed when this listener was made.
        if (this.holder.toggleButton.isChecked()) {
            checked = true;
        }
        // Store the checked state to Map
        String shopId = this.adapter.shops.get(position).shopCode;
        // A later toggle for the same shop code overwrites the earlier entry. Shops sharing one
        // code share one entry.
        this.adapter.checkedStates.put(shopId, checked);
    }
}
