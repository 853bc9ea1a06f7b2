package app.shop.checkin;

import android.view.View;

import net.velnebex.passport.android.view.activity.WebViewActivity;

public class ShopLinkListener implements View.OnClickListener {

    public final ShopListAdapter owner;
    public final int position;

    public ShopLinkListener(ShopListAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    /**
     * Opens the shop URL in a web view, with the shop name as the title.
     */
    @Override
    public void onClick(View v) {
        owner.context.startActivity(WebViewActivity.newWebViewIntent(owner.context, owner.shops.get(position).shopUrl, owner.shops.get(position).shopName, owner.shops.get(position).shopUrl));
    }
}
