package app.myshop.follow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.Shop;

/**
 * RecyclerView内リスト表示アダプタクラス
 * <p/>
 *
 * @description Display list of nearby shops with a follow toggle for each shop
 */
public class FollowShopAdapter extends RecyclerView.Adapter {

    public List<Shop> shops = new ArrayList<>();
    /**
     * Toggle state per shop code, in first-bind order, kept apart from the recycled views. It is
     * filled by onBindViewHolder and updated by FollowShopCheckListener.
     */
    public LinkedHashMap<String, Boolean> checkedStates = new LinkedHashMap<>();
    public Context context;

    /**
     * Constructor
     *
     * @param context     The context
     * @param nearbyStore The list of nearby shops
     */
    public FollowShopAdapter(Context context, List<Shop> nearbyStore) {
        this.context = context;
        // The caller's list is held by reference, so changes to it later show up in getItemCount
        // and binding.
        this.shops = nearbyStore;
    }

    /**
     * Gets the number of elements in the specified collection or array
     *
     * @return The size of stores
     */
    @Override
    public int getItemCount() {
        return shops.size();
    }

    /**
     * Called to display the data for a given position.
     *
     * @param holder
     * @param position
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates FollowShopViewHolder. Each bind
        // installs a new FollowShopCheckListener for this position, replacing the one left from
        // the holder's previous position.
        FollowShopViewHolder followShopViewHolder = (FollowShopViewHolder) holder;

        // Add item store Map<ShopId, false>
        String shopCode = shops.get(position).shopCode;

        // A false default is added only for a shop code seen for the first time. A state already
        // stored by the toggle listener is not reset when the row is bound again.
        if (!checkedStates.containsKey(shopCode) && checkedStates.get(shopCode) == null) {
            checkedStates.put(shopCode, false);
        }

        // Set store name content for each item in recycler view
        followShopViewHolder.shopName.setText(shops.get(position).shopName);

        // Show this shop's stored state without notifying the listener left from a previous position
        followShopViewHolder.toggleButton.setOnCheckedChangeListener(null);
        followShopViewHolder.toggleButton.setChecked(Boolean.TRUE.equals(checkedStates.get(shopCode)));

        // add event handler for the toggle button of item
        followShopViewHolder.toggleButton.setOnCheckedChangeListener(
                new FollowShopCheckListener(this, followShopViewHolder, position));
    }

    /**
     * Called when RecyclerView needs a new RecyclerView.ViewHolder of the given type to represent
     * an item.
     *
     * @param parent
     * @param viewType
     * @return FollowShopViewHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the item layout
        View view = LayoutInflater.from(context).inflate(R.layout.store_follow_nearby_item,
                parent, false);
        return new FollowShopViewHolder(view);
    }

    /**
     * Caches View objects in member variables.
     *
     * @description Display item label and button toggle
     */
    public static class FollowShopViewHolder extends RecyclerView.ViewHolder {
        public TextView shopName;
        public ToggleButton toggleButton;

        /**
         * Constructor
         *
         * @param view item view
         */
        public FollowShopViewHolder(View view) {
            // The item layout must define store_follow_shop_name and store_follow_toggle_button.
            // If an id is missing, findViewById leaves that field null.
            super(view);
            // get content for each component in view
            this.shopName = (TextView)view.findViewById(R.id.store_follow_shop_name);
            this.toggleButton = (ToggleButton)view.findViewById(R.id.store_follow_toggle_button);
        }
    }

}
