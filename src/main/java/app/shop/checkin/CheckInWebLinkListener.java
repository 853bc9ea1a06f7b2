/*
 * Opens a check-in row's shop page in WebViewActivity, with the shop name as title and the shop
 * URL as both address and last argument.
 */
package app.shop.checkin;

import android.view.View;

import net.velnebex.passport.android.view.activity.WebViewActivity;

public class CheckInWebLinkListener implements View.OnClickListener {

    public final CheckInShopAdapter owner;
    public final int position;

    public CheckInWebLinkListener(CheckInShopAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The shop is read from the adapter's list by the position captured at bind time, so it
        // reflects the list as it is at click time.
        owner.context.startActivity(WebViewActivity.newWebViewIntent(owner.context, owner.shops.get(position).shopUrl, owner.shops.get(position).shopName, owner.shops.get(position).shopUrl));
    }
}
