/*
 * Binds shopping search results to the same card layout as ProductAdapter, showing the image with
 * a spinner, an optional category line and the product name. Unlike the product list,
 * TextUtils.isEmpty checks guard both the image and the click. A result with no image URL or no
 * product URL still binds, but only results with a product URL open SearchItemClickListener on
 * tap. The list and context are public because that listener reads them back from the adapter.
 */
package app.shopping.card;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.image.ImageLoader;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.shopping.SearchResultProductList;

public class SearchResultAdapter extends RecyclerView.Adapter {

    /**
     * Read by position here in onBindViewHolder, and again by SearchItemClickListener when a card
     * is tapped.
     */
    public List<SearchResultProductList> items;
    public Context context;

    public SearchResultAdapter(Context context, Activity activity, List<SearchResultProductList> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.shopping_new_item_card_recycler, parent, false);
        return new SearchResultViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SearchResultViewHolder vh = (SearchResultViewHolder) holder;
        // Turned on before the image check, and turned off again below when no image load is
        // started.
        vh.loading.setVisibility(View.VISIBLE);
        // No load is requested for a null or empty URL: the loader clears the image and the
        // spinner, and a load still running for this view is no longer shown.
        if (!TextUtils.isEmpty(items.get(position).imageUrl)){
            ImageLoader.displayImageNoPlaceholder(context, items.get(position).imageUrl, vh.image, vh.loading);
        } else {
            ImageLoader.displayImageNoPlaceholder(context, null, vh.image, vh.loading);
        }
        // categoryName must be non-null. Both branches set visibility because the holder may be
        // recycled from a result whose category line was hidden or shown.
        if (items.get(position).categoryName.isEmpty()) {
            vh.categoryText.setVisibility(View.GONE);
        } else {
            vh.categoryText.setVisibility(View.VISIBLE);
            vh.categoryText.setText(items.get(position).categoryName);
        }
        // The title is set unconditionally, so a recycled holder never keeps the previous result's
        // name.
        vh.titleText.setText(items.get(position).productName);
        // Results with a null or empty productUrl get no listener. Setting null in the else branch
        // drops a listener left on a recycled holder. For example, a result with url "" bound
        // after one with a link does nothing when tapped.
        if (!TextUtils.isEmpty(items.get(position).productUrl)){
            vh.base.setOnClickListener(new SearchItemClickListener(this, position));
        } else {
            vh.base.setOnClickListener(null);
        }
    }


    /**
     * Holds the same view ids as ProductViewHolder, found once when the holder is created.
     */
    public static class SearchResultViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public ProgressBar loading;
        public TextView categoryText;
        public TextView titleText;
        public LinearLayout base;

        public SearchResultViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.shopping_new_item_card_image);
            loading = (ProgressBar) itemView.findViewById(R.id.loadingImage);
            categoryText = (TextView) itemView.findViewById(R.id.shopping_new_item_card_category);
            titleText = (TextView) itemView.findViewById(R.id.shopping_new_item_card_title);
            base = (LinearLayout) itemView.findViewById(R.id.shopping_new_item_card_base);
        }
    }
}
