/*
 * Binds followed shops into inflated cards through ShopListHolder, which finds the card's views
 * once. When the image URL is non-empty, binding shows the spinner and loads the image with a
 * ShopImageCallback that holds this adapter, the image and the spinner. Otherwise it calls
 * displayImageNoPlaceholder with a null URL. The card's click listener is a ShopLinkListener
 * holding the bound position, or null when the shop has no URL.
 */
package app.shop.checkin;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;

import java.util.List;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.FavoriteStore;

/**
 * Followed shops on the shop search screen, shown side by side with image and name. A card opens
 * the shop page only when shopUrl is set.
 */
public class ShopListAdapter extends RecyclerView.Adapter {

    public Context context;
    public List<FavoriteStore> shops;

    public ShopListAdapter(Context context, List<FavoriteStore> shops) {
        this.context = context;
        this.shops = shops;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.following_shop_card_recycler, parent, false);
        return new ShopListHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final ShopListHolder h = (ShopListHolder) holder;
        // TextUtils.isEmpty treats both null and "" as having no image.
        if (!TextUtils.isEmpty(shops.get(position).shopImageUrl)) {
            // Shown before the load starts, because a recycled card keeps its last visibility.
            h.imageLoading.setVisibility(View.VISIBLE);
            ImageLoader.displayImageWithOptions(context, shops.get(position).shopImageUrl, null, h.image, null, -1, -1, new ShopImageCallback(this, h.image, h.imageLoading), true);
        } else {
            // With no URL the view still goes through the loader, together with the spinner,
            // rather than being left untouched.
            ImageLoader.displayImageNoPlaceholder(context, null, h.image, h.imageLoading);
        }
        if (!TextUtils.isEmpty(shops.get(position).shopUrl)) {
            // The listener is given this adapter and the position at bind time.
            h.itemView.setOnClickListener(new ShopLinkListener(this, position));
        } else {
            // Cleared, so a recycled card does not keep the link of the shop it showed before.
            h.itemView.setOnClickListener(null);
        }
        h.shopName.setText(shops.get(position).shopName);
    }

    @Override
    public int getItemCount() {
        return shops.size();
    }

    /**
     * A static nested holder that finds the three views once when the card is created, so binding
     * does not repeat findViewById.
     */
    public static class ShopListHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public ProgressBar imageLoading;
        public TextView shopName;

        public ShopListHolder(View view) {
            super(view);
            image = view.findViewById(R.id.following_shop_image);
            imageLoading = view.findViewById(R.id.following_shop_image_loading);
            shopName = view.findViewById(R.id.shop_name);
        }
    }
}
