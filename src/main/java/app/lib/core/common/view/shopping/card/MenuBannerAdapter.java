/*
 * Each row is a vertical LinearLayout built in code: an image of fixed height, then a centred
 * title of fixed height, with a top margin. Binding loads the image into child 0 and puts the
 * title into child 1. It then sets the click listener when the banner has a detail URL, or clears
 * it when there is none.
 */
package app.lib.core.common.view.shopping.card;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.image.ImageLoader;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.shopping.ShoppingBanner;
import net.velnebex.passport.android.view.activity.WebViewActivity;

/**
 * Menu banners, one per row: the image (menu_area_image_height_normal) with its title below
 * (menu_area_text_height), a free_area_recycler_margin above each. A tap opens the banner's page.
 */
public class MenuBannerAdapter extends RecyclerView.Adapter {

    public List<ShoppingBanner> items;
    public Context context;

    public MenuBannerAdapter(Context context, List<ShoppingBanner> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row wraps its two fixed-height children, so its height is the image height plus the
        // text height. For example, 150 px and 40 px give a 190 px row, with the margin above it.
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.free_area_recycler_margin);
        row.setLayoutParams(params);

        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Added first, so the bind step reads it as child 0.
        row.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelOffset(R.dimen.menu_area_image_height_normal)));
        TextView title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        // Added second, so the bind step reads it as child 1. The text is centred within its fixed
        // height.
        row.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelOffset(R.dimen.menu_area_text_height)));
        return new RecyclerView.ViewHolder(row) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ShoppingBanner banner = items.get(position);
        LinearLayout row = (LinearLayout) holder.itemView;
        // No progress view is passed, so these rows show no loading spinner.
        ImageLoader.displayImageNoPlaceholder(context, banner.imageUrl, (ImageView) row.getChildAt(0), null);
        ((TextView) row.getChildAt(1)).setText(banner.title);
        // A null listener clears whatever link a recycled row had. Without it, a banner with no
        // URL would open the page of the banner the row showed before.
        row.setOnClickListener(TextUtils.isEmpty(banner.detailUrl) ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title goes in as the third argument and the detail URL as both the second
                // and the fourth.
                context.startActivity(WebViewActivity.newWebViewIntent(context, banner.detailUrl, banner.title, banner.detailUrl));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
