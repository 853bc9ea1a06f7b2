/*
 * On click, opens the stored URL in WebViewActivity, building the intent with the fragment's
 * context and passing null for the two remaining arguments.
 */
package shopsearch.listeners;

import android.view.View;

import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

public class ShopSearchWebClickListener implements View.OnClickListener {
    public final ShopSearchFragment fragment;
    public final String url;

    public ShopSearchWebClickListener(ShopSearchFragment fragment, String url) {
        this.fragment = fragment;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        // The context is read when the click arrives, so the fragment must be attached then, and
        // that context starts the activity.
        fragment.getContext().startActivity(WebViewActivity.newWebViewIntent(fragment.getContext(), url, null, null));
    }
}
