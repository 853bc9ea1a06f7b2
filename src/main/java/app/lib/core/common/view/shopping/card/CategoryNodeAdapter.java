/*
 * Builds a two-level list. Each outer row is made in code as a vertical LinearLayout holding a
 * label and a nested two-column grid RecyclerView. Binding sets the label to the category name and
 * attaches a new inner SubcategoryAdapter for that category's subcategories. The inner adapter is
 * a non-static inner class, so it reads the outer context and listener directly. A card tap always
 * calls the listener, then starts the web view only when the subcategory has a non-empty URL.
 */
package app.lib.core.common.view.shopping.card;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.image.ImageLoader;
import app.model.category.CategoryNode;
import app.model.category.Subcategory;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.activity.WebViewActivity;

/**
 * The CMS categories: per category its name, then its subcategory cards two per row. A card tap
 * tells the listener and opens the subcategory's page.
 */
public class CategoryNodeAdapter extends RecyclerView.Adapter {

    public List<CategoryNode> items;
    public Context context;
    public CategoryListener listener;

    public CategoryNodeAdapter(Context context, List<CategoryNode> items, CategoryListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The child order matters: onBindViewHolder reads child 0 as the label TextView and child
        // 1 as the grid, so adding the views in another order would break the casts there.
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView label = new TextView(context);
        // The dimension is read in pixels and applied with COMPLEX_UNIT_PX, so it is not scaled by
        // density a second time.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelOffset(R.dimen.font_size_specific_label));
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_top_huge);
        labelParams.bottomMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_bottom_normal);
        row.addView(label, labelParams);
        RecyclerView grid = new RecyclerView(context);
        // The inner grid does not scroll on its own and its height wraps its cards, so scrolling
        // is left to the outer list.
        grid.setNestedScrollingEnabled(false);
        // Two columns, so for example five subcategories fill rows of 2, 2 and 1 cards.
        grid.setLayoutManager(new GridLayoutManager(context, 2));
        row.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the row.
        return new RecyclerView.ViewHolder(row) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A new SubcategoryAdapter is set on every bind, so a recycled row drops the cards of the
        // category it showed before.
        LinearLayout row = (LinearLayout) holder.itemView;
        ((TextView) row.getChildAt(0)).setText(items.get(position).categoryName);
        ((RecyclerView) row.getChildAt(1)).setAdapter(new SubcategoryAdapter(items.get(position).subcategories));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Subcategory cards in the category card layout.
     */
    public class SubcategoryAdapter extends RecyclerView.Adapter {

        /**
         * Holds the list passed in by reference and reads it by position.
         */
        public final List<Subcategory> subcategories;

        public SubcategoryAdapter(List<Subcategory> subcategories) {
            this.subcategories = subcategories;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.shopping_category_card_recycler, parent, false);
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Subcategory subcategory = subcategories.get(position);
            View card = holder.itemView;
            ProgressBar loading = card.findViewById(R.id.product_category_image_loading);
            // Set visible on each bind, because a recycled card keeps whatever spinner visibility
            // it had last.
            loading.setVisibility(View.VISIBLE);
            ImageLoader.displayImageNoPlaceholder(context, subcategory.subcategoryImage,
                    (ImageView) card.findViewById(R.id.product_category_image_view), loading);
            ((TextView) card.findViewById(R.id.product_category_text_card_category)).setText(subcategory.subcategoryName);
            card.findViewById(R.id.shopping_category_card_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is called before the URL check, so it hears every tap, even one
                    // that opens no page. It is called without a null check.
                    listener.onCategorySelected(subcategory);
                    // TextUtils.isEmpty treats null and "" the same, so a subcategory with either
                    // opens nothing.
                    if (!TextUtils.isEmpty(subcategory.subcategoryUrl)) {
                        // The subcategory URL goes in as both the second and the fourth argument,
                        // and the name as the third.
                        context.startActivity(WebViewActivity.newWebViewIntent(context, subcategory.subcategoryUrl, subcategory.subcategoryName, subcategory.subcategoryUrl));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return subcategories.size();
        }
    }
}
