/*
 * Click handler for the follow list that opens the stored url in WebViewActivity, with an intent
 * from newWebViewIntent and nulls for the remaining arguments.
 */
package app.hamburger.listeners;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.hamburger.FollowListFragment;

public class WebViewLinkClickListener implements View.OnClickListener {
    public final FollowListFragment fragment;
    public final String url;

    @Override
    public void onClick(View v) {

        // The fragment must be attached, because getContext() is null otherwise and startActivity
        // cannot be called on it.
        Context context = fragment.getContext();
        Intent intent = WebViewActivity.newWebViewIntent(context, url, null, null);
        context.startActivity(intent);
    }

    public WebViewLinkClickListener(FollowListFragment followListFragment, String url) {
        this.fragment = followListFragment;
        this.url = url;
    }
}
