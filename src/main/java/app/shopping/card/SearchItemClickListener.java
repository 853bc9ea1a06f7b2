/*
 * Opens a search result in a web view. On tap it reads the item at the stored position from
 * SearchResultAdapter's list and passes its productUrl, productName and productUrl again to
 * newWebViewIntent. The adapter installs it only when productUrl is non-empty.
 */
package app.shopping.card;

import android.view.View;

import net.velnebex.passport.android.view.activity.WebViewActivity;

public class SearchItemClickListener implements View.OnClickListener {
    public final SearchResultAdapter adapter;
    public final int position;

    public SearchItemClickListener(SearchResultAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        adapter.context.startActivity(WebViewActivity.newWebViewIntent(adapter.context, adapter.items.get(position).productUrl, adapter.items.get(position).productName, adapter.items.get(position).productUrl));
    }
}
