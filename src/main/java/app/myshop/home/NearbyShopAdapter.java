/*
 * Fills the horizontal list of nearby infos inside one NearbyListAdapter row. Each bind starts a
 * thumbnail load whose NearbyImageCallback sets the bitmap and hides the spinner. It also writes
 * the category, name and formatted distance, and sets a NearbyUrlClickListener that opens the
 * item's detail URL.
 */
package app.myshop.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;

import java.util.List;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.myshop.NearbyInfoAll;

public class NearbyShopAdapter extends RecyclerView.Adapter {

    public Context context;
    public List<NearbyInfoAll> items;

    public NearbyShopAdapter(Context context, List<NearbyInfoAll> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.nearby_info_recycler, parent, false);
        NearbyShopHolder holder = new NearbyShopHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final NearbyShopHolder h = (NearbyShopHolder) holder;
        // Only the image is made visible here; the spinner keeps whatever visibility it last had
        // on this holder.
        h.image.setVisibility(View.VISIBLE);
        // A load is started even when thumbnailUrl is null or empty, unlike in
        // NearbyDigestAdapter.
        ImageLoader.displayImageWithOptions(context, items.get(position).thumbnailUrl, null, h.image, null, -1, -1, new NearbyImageCallback(this, h.image, h.imageLoading), true);
        h.subtitle.setText(items.get(position).siteCategory);
        h.title.setText(items.get(position).siteName);
        // siteDistance is put into the distance string resource as its format argument.
        h.distance.setText(context.getString(R.string.myshop_nearby_info_list_distance, items.get(position).siteDistance));
        // The card gets a listener even when detailUrl is empty, so a click always starts the web
        // view.
        h.card.setOnClickListener(new NearbyUrlClickListener(this, items.get(position).detailUrl, items.get(position).siteName));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the item's views once per inflated layout.
     */
    public static class NearbyShopHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout card;
        public TextView subtitle;
        public TextView title;
        public TextView distance;
        public ImageView image;
        public ProgressBar imageLoading;

        public NearbyShopHolder(View view) {
            super(view);
            image = view.findViewById(R.id.nearby_info_image);
            imageLoading = view.findViewById(R.id.nearby_info_image_loading);
            subtitle = view.findViewById(R.id.nearby_info_sub_title);
            title = view.findViewById(R.id.nearby_info_title);
            distance = view.findViewById(R.id.nearby_info_distance);
            card = view.findViewById(R.id.nearby_info_card);
        }
    }
}
