/*
 * Opens a favorite article in the web view activity when its row is tapped.
 */
package app.delivery;

import android.view.View;

import net.velnebex.passport.android.view.activity.WebViewActivity;

public class DeliveryItemClickListener implements View.OnClickListener {
    public final FavoriteArticleAdapter adapter;
    public final int position;

    public DeliveryItemClickListener(FavoriteArticleAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The article is looked up by the bind-time position when the row is tapped; linkUrl is
        // passed as both the first and the third argument.
        adapter.context.startActivity(WebViewActivity.newWebViewIntent(adapter.context, adapter.articles.get(position).linkUrl, adapter.articles.get(position).title, adapter.articles.get(position).linkUrl));
    }
}
