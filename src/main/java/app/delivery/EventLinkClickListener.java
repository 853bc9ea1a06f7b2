/*
 * Opens the tapped favourite event's detail page in WebViewActivity, passing the event name as
 * title and detailUrl as both the URL to load and the page URL.
 */
package app.delivery;

import android.view.View;

import net.velnebex.passport.android.view.activity.WebViewActivity;

/*
 * お気に入りイベントリンクをクリックしたときに呼ばれるクリックリスナー
 */
public class EventLinkClickListener implements View.OnClickListener {

    /*
     * お気に入りイベントのアダプタ
     */
    public final FavoriteEventAdapter adapter;


    /*
     * クリック対象の位置
     */
    public final int position;

    public EventLinkClickListener(FavoriteEventAdapter a, int position) {
        adapter = a;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The position was captured at bind time but is looked up now, so it relies on the adapter
        // rebinding shifted rows after a removal.
        String url = adapter.events.get(position).detailUrl;
        String title = adapter.events.get(position).eventName;
        String pageUrl = adapter.events.get(position).detailUrl;

        adapter.context.startActivity(
                WebViewActivity.newWebViewIntent(adapter.context, url, title, pageUrl)
        );

    }

}
