/*
 * Handles a tap on a news card. It first reports the item as read through NewsReadApi, then
 * records a page view for the article, then opens WebViewActivity on the item's linkUrl with its
 * title. The owning NewsAdapter supplies the context and the handler.
 */
package app.myshop.home;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.api.NewsReadApi;
import app.model.analytics.AnalyticsParams;
import app.util.IdentityTracker;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.News;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.myshop.MyShopFragment;

public class NewsClickListener implements View.OnClickListener {

    public final News news;
    public final NewsAdapter owner;

    /**
     * Constructor
     *
     * @param adapter Owner of this NewsClickListener
     * @param item News item
     */
    public NewsClickListener(NewsAdapter adapter, News item) {
        this.owner = adapter;
        this.news = item;
    }

    @Override
    public void onClick(View v) {
        // Report the news as read
        NewsReadApi apiRead = new NewsReadApi();
        apiRead.readNews(this.news, this.owner.context);

        // Track the opened article page
        MyShopFragment fragment = ((MyShopFragment.NewsClickHandler) this.owner.handler).fragment;
        Context fragmentContext = fragment.getContext();
        // The tracked page name is the string resource followed by the news title, sent with empty
        // analytics params.
        new IdentityTracker(fragmentContext).trackState(fragment.getActivity(),
                fragment.getString(R.string.page_name_from_muji_article) + this.news.title,
                new AnalyticsParams());

        Intent intent = WebViewActivity.newWebViewIntent(this.owner.context,
                news.linkUrl, news.title, news.linkUrl);
        this.owner.context.startActivity(intent);
    }
}
