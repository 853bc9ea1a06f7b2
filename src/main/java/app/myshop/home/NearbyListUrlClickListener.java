/*
 * Opens a URL in WebViewActivity when its view is clicked, using the context of the
 * NearbyListAdapter that created it.
 */
package app.myshop.home;

import android.content.Intent;
import android.view.View;

import net.velnebex.passport.android.view.activity.WebViewActivity;

public class NearbyListUrlClickListener implements View.OnClickListener {

    public final NearbyListAdapter adapter;
    public final String url;
    public final String title;

    public NearbyListUrlClickListener(NearbyListAdapter adapter, String url, String title) {
        this.adapter = adapter;
        this.url = url;
        this.title = title;
    }

    @Override
    public void onClick(View v) {
        // The url is passed twice, as the page address and as the last intent argument, and the
        // title comes from the shop name.
        Intent intent = WebViewActivity.newWebViewIntent(adapter.context, url, title, url);
        adapter.context.startActivity(intent);
    }
}
