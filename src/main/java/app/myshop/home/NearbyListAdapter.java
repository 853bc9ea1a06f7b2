/*
 * Shows one row per shop, with the shop name, a link button and a horizontal list of that shop's
 * nearby infos. Each bind gives the row's inner RecyclerView a new NearbyShopAdapter over the
 * shop's infos. The link button opens the shop's linkUrl through a NearbyListUrlClickListener,
 * which reads this adapter's context when it is clicked.
 */
package app.myshop.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.myshop.NearByInfoAllList;
import net.velnebex.passport.android.model.myshop.NearbyInfoAll;

public class NearbyListAdapter extends RecyclerView.Adapter {

    public Context context;
    public List<NearByInfoAllList> lists;

    public NearbyListAdapter(Context context, List<NearByInfoAllList> lists) {
        this.context = context;
        this.lists = lists;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.shop_nearby_info_recycler, parent, false);
        NearbyListHolder holder = new NearbyListHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final NearbyListHolder h = (NearbyListHolder) holder;
        // The button gets a listener whatever linkUrl holds, and the shop name is also passed as
        // the page title.
        h.linkButton.setOnClickListener(new NearbyListUrlClickListener(this, lists.get(position).linkUrl, lists.get(position).shopName));
        h.nameLabel.setText(lists.get(position).shopName);
        final List<NearbyInfoAll> infos = lists.get(position).infos;
        // The inner list's layout manager and adapter are set on every bind because the holder may
        // be recycled from another shop's row.
        h.nearbyRecycler.setHasFixedSize(true);
        // The inner list is kept out of nested scrolling, and its horizontal layout lets it scroll
        // sideways inside the outer list.
        h.nearbyRecycler.setNestedScrollingEnabled(false);
        h.nearbyRecycler.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        h.nearbyRecycler.setAdapter(new NearbyShopAdapter(context, infos));
        h.nearbyRecycler.getAdapter().notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return lists.size();
    }

    public static class NearbyListHolder extends RecyclerView.ViewHolder {
        public AppCompatButton linkButton;
        public TextView nameLabel;
        public RecyclerView nearbyRecycler;

        public NearbyListHolder(View view) {
            super(view);
            linkButton = view.findViewById(R.id.shop_url_button);
            nameLabel = view.findViewById(R.id.shop_name_label);
            nearbyRecycler = view.findViewById(R.id.nearby_info_list_recycler);
        }
    }
}
