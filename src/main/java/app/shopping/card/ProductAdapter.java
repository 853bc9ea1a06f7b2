/*
 * Binds ProductItem entries to product cards in a RecyclerView. Each card shows the item image
 * with a loading spinner, an optional material line and the item name. A tap goes through
 * ProductClickListener, which reads the item back from this adapter by position to open a product
 * page. The list and context are public because that listener reads them from the adapter.
 */
package app.shopping.card;

import android.app.Activity;
import android.content.Context;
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
import app.model.category.ProductItem;
import net.velnebex.passport.android.fi.R;

public class ProductAdapter extends RecyclerView.Adapter {

    /**
     * Shared with ProductClickListener, which indexes it at click time using the position captured
     * at bind time.
     */
    public List<ProductItem> items;
    public Context context;

    public ProductAdapter(Context context, Activity activity, List<ProductItem> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The same card layout and view ids as SearchResultAdapter, so both lists look alike.
        View view = inflater.inflate(R.layout.shopping_new_item_card_recycler, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ProductViewHolder vh = (ProductViewHolder) holder;
        // Shown before the load starts. The loader receives the spinner as well as the image view.
        vh.loading.setVisibility(View.VISIBLE);
        ImageLoader.displayImageNoPlaceholder(context, items.get(position).itemImage, vh.image, vh.loading);
        // materialName must be non-null here. Both branches set visibility because holders are
        // recycled. For example, an item with an empty material bound after one with a material
        // would otherwise keep the line visible, showing the old text.
        if (items.get(position).materialName.isEmpty()) {
            vh.categoryText.setVisibility(View.GONE);
        } else {
            vh.categoryText.setVisibility(View.VISIBLE);
            vh.categoryText.setText(items.get(position).materialName);
        }
        vh.titleText.setText(items.get(position).itemName);
        // The position is fixed into the listener now. The item itself is only looked up when the
        // card is tapped.
        vh.base.setOnClickListener(new ProductClickListener(this, position));
    }


    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public ProgressBar loading;
        public TextView categoryText;
        public TextView titleText;
        public LinearLayout base;

        public ProductViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.shopping_new_item_card_image);
            loading = (ProgressBar) itemView.findViewById(R.id.loadingImage);
            categoryText = (TextView) itemView.findViewById(R.id.shopping_new_item_card_category);
            titleText = (TextView) itemView.findViewById(R.id.shopping_new_item_card_title);
            base = (LinearLayout) itemView.findViewById(R.id.shopping_new_item_card_base);
        }
    }
}
