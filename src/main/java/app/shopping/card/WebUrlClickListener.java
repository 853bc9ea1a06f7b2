/*
 * Opens a category's service URL in ModalActivity. On tap it builds an intent that carries the URL
 * under "WEB_VIEW_URL" and WebViewFragment.class under "fragmentClass", then starts it from the
 * CategoryCardAdapter's context. The URL is fixed when the listener is made during bind.
 */
package app.shopping.card;

import android.content.Intent;
import android.view.View;

import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.view.fragment.webview.WebViewFragment;

public class WebUrlClickListener implements View.OnClickListener {
    public final CategoryCardAdapter adapter;
    public final String url;

    public WebUrlClickListener(CategoryCardAdapter adapter, String url) {
        this.adapter = adapter;
        this.url = url;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(adapter.context, ModalActivity.class);
        intent.putExtra("WEB_VIEW_URL", url);
        intent.putExtra("fragmentClass", WebViewFragment.class);
        adapter.context.startActivity(intent);
    }
}
