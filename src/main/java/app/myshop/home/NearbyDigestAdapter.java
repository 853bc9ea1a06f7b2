/*
 * Shows nearby info digests as cards, one card per list entry. onCreateViewHolder inflates the
 * card layout and wraps it in a NearbyDigestHolder, and onBindViewHolder fills that holder from
 * the entry at the same position. The thumbnail is loaded through ImageLoader while a spinner is
 * shown. The card opens the entry's detail URL through a NearbyClickListener that gets this
 * adapter.
 */
package app.myshop.home;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;

import java.util.List;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.myshop.NearByInfoDigestList;

public class NearbyDigestAdapter extends RecyclerView.Adapter {

    public Context context;
    /**
     * Read by position on every bind and sized by getItemCount, so a change to this list shows
     * only after the adapter is notified.
     */
    public List<NearByInfoDigestList> digests;

    public NearbyDigestAdapter(Context context, List<NearByInfoDigestList> digests) {
        this.context = context;
        this.digests = digests;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches the card itself.
        View view = LayoutInflater.from(context).inflate(R.layout.myshop_nearby_info_card_recycler, parent, false);
        NearbyDigestHolder holder = new NearbyDigestHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final NearbyDigestHolder h = (NearbyDigestHolder) holder;
        // A null or empty thumbnail URL starts no image load: the loader clears the image and the
        // spinner, and a load still running for this view is no longer shown.
        if (!TextUtils.isEmpty(digests.get(position).thumbnailUrl)) {
            // The spinner is set visible before each load because a recycled holder keeps whatever
            // visibility an earlier bind left.
            h.imageLoading.setVisibility(View.VISIBLE);
            ImageLoader.displayImageWithOptions(context, digests.get(position).thumbnailUrl, null, h.image, null, -1, -1, new NearbyImageLoadListener(this, h.image, h.imageLoading), true);
        } else {
            ImageLoader.displayImageNoPlaceholder(context, null, h.image, h.imageLoading);
        }
        // The site category fills the subtitle and the site name fills the title; null values are
        // passed to the views as they are.
        h.subtitle.setText(digests.get(position).siteCategory);
        h.title.setText(digests.get(position).siteName);
        // The card gets a click listener only when a detail URL exists. A null or empty URL clears
        // any listener left from an earlier bind.
        if (!TextUtils.isEmpty(digests.get(position).detailUrl)) {
            h.base.setOnClickListener(new NearbyClickListener(this, digests.get(position).detailUrl, digests.get(position).siteName));
        } else {
            h.base.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return digests.size();
    }

    /**
     * Holds the card's views, looked up once per inflated card so that binds don't search the tree
     * again.
     */
    public static class NearbyDigestHolder extends RecyclerView.ViewHolder {
        public LinearLayout base;
        public TextView subtitle;
        public TextView title;
        public ImageView image;
        public ProgressBar imageLoading;

        public NearbyDigestHolder(View view) {
            super(view);
            image = view.findViewById(R.id.myshop_nearby_info_card_image);
            imageLoading = view.findViewById(R.id.myshop_nearby_info_card_image_loading);
            subtitle = view.findViewById(R.id.myshop_nearby_info_card_subtitle);
            title = view.findViewById(R.id.myshop_nearby_info_card_title);
            base = view.findViewById(R.id.myshop_nearby_info_card_base);
        }
    }

}
