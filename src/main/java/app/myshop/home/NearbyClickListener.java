package app.myshop.home;

import android.content.Intent;
import android.view.View;

import net.velnebex.passport.android.view.activity.WebViewActivity;

/**
 * Display the nearby web view information
 */
public class NearbyClickListener implements View.OnClickListener {

    public final NearbyDigestAdapter owner;
    public final String url;
    public final String title;

    /**
     * Constructor
     * @param adapter Owner of this NearbyClickListener
     * @param tmpUrl The url of web view page
     * @param nearbyName The name of nearby page
     */
    public NearbyClickListener(NearbyDigestAdapter adapter, String tmpUrl, String nearbyName) {
        this.owner = adapter;
        this.url = tmpUrl;
        this.title = nearbyName;
    }

    @Override
    public void onClick(View v) {
        // url is both the page URL and the last argument of newWebViewIntent. The web view is
        // started from the owning adapter's context.
        Intent intent = WebViewActivity.newWebViewIntent(this.owner.context,
                this.url, this.title, this.url);
        this.owner.context.startActivity(intent);
    }
}
