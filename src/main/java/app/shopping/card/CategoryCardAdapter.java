/*
 * Shows a list of ServiceLink entries as cards in a RecyclerView. Each card gets the service image
 * with a loading spinner, the service name, and a WebUrlClickListener that opens the service URL.
 * The adapter keeps the caller's list and context. getItemCount and onBindViewHolder read the list
 * by position on every call, so changes to it show up on the next bind.
 */
package app.shopping.card;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.image.ImageLoader;
import app.model.category.ServiceLink;
import net.velnebex.passport.android.fi.R;

public class CategoryCardAdapter extends RecyclerView.Adapter {

    /**
     * The caller's list reference, stored without copying; getItemCount returns its size, so an
     * empty list shows no cards.
     */
    public List<ServiceLink> items;
    /**
     * Used both to inflate the card layout and, through WebUrlClickListener, to start the web view
     * screen.
     */
    public Context context;

    public CategoryCardAdapter(Context context, List<ServiceLink> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing parent with attachToRoot false gives the card layout params from the
        // RecyclerView while leaving the attaching to the RecyclerView itself.
        View view = inflater.inflate(R.layout.shopping_category_card_recycler, parent, false);
        CategoryViewHolder vh = new CategoryViewHolder(view);
        return vh;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CategoryViewHolder vh = (CategoryViewHolder) holder;
        // Shown on every bind because a recycled holder may still have the spinner hidden from an
        // earlier item. The load listener is handed this spinner together with the image view.
        vh.loading.setVisibility(View.VISIBLE);
        ImageLoader.displayImageWithOptions(context, items.get(position).serviceImage, null, vh.image, null, -1, -1, new CategoryImageLoadListener(this, vh.image, vh.loading), true);
        vh.categoryText.setText(items.get(position).serviceName);
        // A new listener is set on each bind and replaces the one from the holder's previous item.
        // A tap therefore always opens the URL of the item now shown.
        vh.card.setOnClickListener(new WebUrlClickListener(this, items.get(position).serviceUrl));
    }

    /**
     * Looks up the card's four views once, when the holder is created, so binding does not search
     * the view tree again.
     */
    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public ProgressBar loading;
        public TextView categoryText;
        public CardView card;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.product_category_image_view);
            loading = (ProgressBar) itemView.findViewById(R.id.product_category_image_loading);
            categoryText = (TextView) itemView.findViewById(R.id.product_category_text_card_category);
            card = (CardView) itemView.findViewById(R.id.shopping_category_card_view);
        }
    }
}
