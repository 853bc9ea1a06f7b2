/*
 * Starts a WebViewActivity for the url given at construction when the balloon is tapped, leaving
 * newWebViewIntent's last two arguments null.
 */
package app;

import android.view.View;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.view.activity.WebViewActivity;

/**
 * Tap on the important-news balloon: opens the notifications page.
 */
public class NewsBalloonClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String url;

    public NewsBalloonClickListener(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        // The main activity is both the intent's context and the one that starts it, so the web
        // view opens over the main screen.
        activity.startActivity(WebViewActivity.newWebViewIntent(activity, url, null, null));
    }
}
