package app.myshop.home;

import android.content.Intent;
import android.view.View;

import net.velnebex.passport.android.view.activity.WebViewActivity;

/**
 * Display the event web view
 */
public class EventClickListener implements View.OnClickListener {

    public final EventAdapter owner;
    public final String url;
    public final String title;

    /**
     * Constructor
     *
     * @param adapter The EventAdapter
     * @param tmpUrl The url of web page
     * @param eventName The event name
     */
    public EventClickListener(EventAdapter adapter, String tmpUrl, String eventName) {
        this.owner = adapter;
        this.url = tmpUrl;
        this.title = eventName;
    }

    @Override
    public void onClick(View v) {
        // url is both the page URL and the last argument of newWebViewIntent. The web view is
        // started from the adapter's context.
        Intent intent = WebViewActivity.newWebViewIntent(this.owner.context,
                this.url, this.title, this.url);
        this.owner.context.startActivity(intent);
    }
}
