/*
 * Opens a web page on tap by building a WebViewActivity intent from the stored URL and title and
 * starting it from the owning adapter's context.
 */
package app.delivery;

import android.content.Intent;
import android.view.View;

import net.velnebex.passport.android.view.activity.WebViewActivity;

/**
 * open web page click listener
 */
public class OpenWebPageClickListener implements View.OnClickListener {

    /**
     * the url this button should open
     */
    public final String url;
    /**
     * title for the web view
     */
    public final String title;

    public final FavoriteProductAdapter owner;

    public OpenWebPageClickListener(final FavoriteProductAdapter owner, final String url, final String title) {
        this.owner = owner;
        this.url = url;
        this.title = title;
    }

    @Override
    public void onClick(final View view) {
        // The intent comes from WebViewActivity's factory, with null passed as its final argument.
        final Intent intent = WebViewActivity.newMultipleChoiceProductIntent(owner.context, url, title, null);

        // The adapter's context launches the activity, so this listener holds no context of its
        // own.
        owner.context.startActivity(intent);
    }
}
