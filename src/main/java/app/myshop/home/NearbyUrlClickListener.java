/*
 * Opens an item's detail URL in WebViewActivity when a nearby info card is clicked, using the
 * context of the NearbyShopAdapter that created it.
 */
package app.myshop.home;

import android.content.Intent;
import android.view.View;

import net.velnebex.passport.android.view.activity.WebViewActivity;

public class NearbyUrlClickListener implements View.OnClickListener {

    public final NearbyShopAdapter adapter;
    public final String url;
    public final String title;

    public NearbyUrlClickListener(NearbyShopAdapter adapter, String url, String title) {
        this.adapter = adapter;
        this.url = url;
        this.title = title;
    }

    @Override
    public void onClick(View v) {
        // The url is given both as the address and as the last intent argument, and the site name
        // is given as the title.
        Intent intent = WebViewActivity.newWebViewIntent(adapter.context, url, title, url);
        adapter.context.startActivity(intent);
    }
}
