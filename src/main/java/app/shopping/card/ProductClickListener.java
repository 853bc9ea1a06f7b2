/*
 * Opens a product page for one ProductAdapter row. On tap it reads the item at the stored position
 * from the adapter's current list, and starts WebViewActivity's multiple-choice product intent
 * with that item's code and name, using the adapter's context.
 */
package app.shopping.card;

import android.view.View;

import net.velnebex.passport.android.view.activity.WebViewActivity;

public class ProductClickListener implements View.OnClickListener {
    public final ProductAdapter adapter;
    public final int position;

    public ProductClickListener(ProductAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        adapter.context.startActivity(WebViewActivity.newMultipleChoiceProductIntent(adapter.context, adapter.items.get(position).itemCode, adapter.items.get(position).itemName, null));
    }
}
