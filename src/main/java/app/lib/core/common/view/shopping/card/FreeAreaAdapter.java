/*
 * Shows each banner as an ImageView created in code, with the full width, a fixed height and a top
 * margin. Binding loads the banner image with no progress view. It then sets or clears the row's
 * click listener according to whether the banner has a detail URL.
 */
package app.lib.core.common.view.shopping.card;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.image.ImageLoader;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.shopping.ShoppingBanner;
import net.velnebex.passport.android.view.activity.WebViewActivity;

/**
 * Image banners of a free area, one per row (menu_area_image_height_normal tall, a
 * free_area_recycler_margin above each). A tap opens the banner's page.
 */
public class FreeAreaAdapter extends RecyclerView.Adapter {

    public List<ShoppingBanner> items;
    public Context context;

    public FreeAreaAdapter(Context context, List<ShoppingBanner> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The width follows the parent and the height is fixed, so CENTER_CROP fills the row and
        // crops the image's overflow.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelOffset(R.dimen.menu_area_image_height_normal));
        // The margin sits above every row, the first one included.
        params.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.free_area_recycler_margin);
        image.setLayoutParams(params);
        return new RecyclerView.ViewHolder(image) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ShoppingBanner banner = items.get(position);
        ImageLoader.displayImageNoPlaceholder(context, banner.imageUrl, (ImageView) holder.itemView, null);
        // When the URL is empty the listener is set to null. A recycled row that once had a link
        // loses it, so tapping it cannot open the previous banner's page.
        holder.itemView.setOnClickListener(TextUtils.isEmpty(banner.detailUrl) ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The banner title goes in as the third argument and the detail URL as both the
                // second and the fourth.
                context.startActivity(WebViewActivity.newWebViewIntent(context, banner.detailUrl, banner.title, banner.detailUrl));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
