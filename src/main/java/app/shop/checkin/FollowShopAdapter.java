/*
 * Lists followed shops, one row each with name and address. onBindViewHolder fills a
 * FollowShopHolder from the shop at the same position. A row whose shop has a non-empty shopUrl
 * opens it through a FollowShopWebLinkListener, which reads the shop from this adapter's list when
 * clicked. Only the context and the shop list are kept from the constructor arguments.
 */
package app.shop.checkin;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.api.FavoriteStoreApi;

import java.util.List;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.Shop;

public class FollowShopAdapter extends RecyclerView.Adapter{

    public Context context;
    /**
     * Read by position on each bind and by FollowShopWebLinkListener on click, so the list must
     * still hold the same shop at that index when a row is tapped.
     */
    public List<Shop> shops;

    public FollowShopAdapter(
            Context context,
            List<Shop> shops,
            ShopActionListener listener,
            ShopAdapterListener secondaryListerner)
    {
        this.context = context;
        this.shops = shops;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.follow_shop_recycler, parent, false);
        FollowShopHolder holder = new FollowShopHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final FollowShopHolder h = (FollowShopHolder) holder;
        // An empty or null shopUrl clears any listener a recycled row carried from an earlier
        // bind.
        if (!TextUtils.isEmpty(shops.get(position).shopUrl)) {
            h.container.setOnClickListener(new FollowShopWebLinkListener(this, position));
        } else {
            h.container.setOnClickListener(null);
        }
        h.nameLabel.setText(shops.get(position).shopName);
        // The address label shows the shop's address field as it is.
        h.addressLabel.setText(shops.get(position).address);

        FavoriteStoreApi api = new FavoriteStoreApi(context);
    }

    @Override
    public int getItemCount() {
        return shops.size();
    }

    /**
     * Caches the row's views once per inflated layout.
     */
    public static class FollowShopHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout container;
        public TextView nameLabel;
        public TextView addressLabel;

        public FollowShopHolder(View view) {
            super(view);
            container = view.findViewById(R.id.follow_shop);
            nameLabel = view.findViewById(R.id.shop_name);
            addressLabel = view.findViewById(R.id.shop_address);
        }
    }
}
