/*
 * Opens a followed shop's page in WebViewActivity by reading the shop at the stored position from
 * the adapter's list when the row is clicked.
 */
package app.shop.checkin;

import android.view.View;

import net.velnebex.passport.android.view.activity.WebViewActivity;

public class FollowShopWebLinkListener implements View.OnClickListener {

    public final FollowShopAdapter owner;
    public final int position;

    public FollowShopWebLinkListener(FollowShopAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The shop URL is given both as the address and as the last argument, and the shop name is
        // given as the title.
        owner.context.startActivity(WebViewActivity.newWebViewIntent(owner.context, owner.shops.get(position).shopUrl, owner.shops.get(position).shopName, owner.shops.get(position).shopUrl));
    }
}
