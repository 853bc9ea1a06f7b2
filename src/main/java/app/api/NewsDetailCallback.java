/*
 * Handles the answer to a news detail request. On success it parses the JSON into a News object,
 * marks it read through NewsReadApi and opens its link in WebViewActivity, using the fragment held
 * by the listener. Errors and failures are only logged.
 */
package app.api;

import app.util.DebugLog;
import myshop.nav.MyShopFragmentHolder;
import net.velnebex.passport.android.model.News;
import net.velnebex.passport.android.view.activity.WebViewActivity;

import org.json.JSONObject;

public class NewsDetailCallback implements ResponseCallback {
    public final ListenerApi.NewsDetailListener listener;

    /**
     * The ListenerApi argument is not stored; only the listener is kept, and it may be null.
     */
    public NewsDetailCallback(ListenerApi listenerApi, ListenerApi.NewsDetailListener newsDetailListener) {
        this.listener = newsDetailListener;
    }

    @Override
    public void onSuccess(JSONObject object) {
        DebugLog.log("[FromMujiNewsDetailManager] onSuccess");
        News news = new News();
        news.parse(object);
        if (this.listener != null) {
            // The listener must be a MyShopFragmentHolder, or this cast throws ClassCastException;
            // its fragment must be attached so that getContext() is not null.
            MyShopFragmentHolder holder = (MyShopFragmentHolder) this.listener;
            DebugLog.log("[MyShopFragment]getMujiNewsDetail onSuccess.");
            // The read call is only enqueued and its result ignored, so the web view opens whether
            // or not marking as read succeeds.
            new NewsReadApi().readNews(news, holder.fragment.getContext());
            holder.fragment.getContext().startActivity(WebViewActivity.newWebViewIntent(holder.fragment.getContext(), news.linkUrl, news.title, news.linkUrl));
        }
    }

    @Override
    public void onError(int i) {
        DebugLog.log("[FromMujiNewsDetailManager] onSuccessWithErrorCode resultCode:" + i);
        if (this.listener != null) {
            DebugLog.log("[MyShopFragment]getMujiNewsDetail onFailed.");
        }
    }

    @Override
    public void onFailure(String str) {
        DebugLog.log("[FromMujiNewsDetailManager] onFailed errorMessage:" + str);
        if (this.listener != null) {
            DebugLog.log("[MyShopFragment]getMujiNewsDetail onFailed.");
        }
    }
}
