/*
 * Click handler that opens the stored url in WebViewActivity, building the intent with
 * newWebViewIntent and null for its two other arguments.
 */
package app.hamburger.listeners;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.hamburger.ReviewListFragment;

public class ReviewWebViewClickListener implements View.OnClickListener {
    public final ReviewListFragment fragment;
    public final String url;

    @Override
    public void onClick(View v) {
        Context context = fragment.getContext();
        Intent intent = WebViewActivity.newWebViewIntent(context, url, null, null);
        // The activity starts from the fragment's context, which is null when the fragment is
        // detached, so the fragment must be attached at click time.
        context.startActivity(intent);
    }

    public ReviewWebViewClickListener(ReviewListFragment reviewListFragment, String str) {
        this.fragment = reviewListFragment;
        this.url = str;
    }
}
