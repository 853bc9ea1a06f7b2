package app.myshop.home;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;
import app.myshop.holder.MyShopArticleHolder;
import app.util.AppUtils;

import java.util.List;
import java.util.Locale;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.News;

/**
 * @description Initial display of news contents
 * <ul>
 * <li>Image</li>
 * <li>Title</li>
 * <li>Issue date</li>
 * <li>Category</li>
 * <li>Link url</li>
 * </ul>
 * @see myshop_article_card_recycler.xml for content detail
 */
public class NewsAdapter extends RecyclerView.Adapter {

    public List<News> newsList;
    public Context context;
    /**
     * Given to each NewsClickListener, which casts it to MyShopFragment.NewsClickHandler.
     */
    public MyShopNewsHandler handler;

    /**
     * Constructor
     *
     * @param context  The context
     * @param newsList News list
     * @param callback News callback
     */
    public NewsAdapter(Context context, List<News> newsList, MyShopNewsHandler callback) {
        this.newsList = newsList;
        this.context = context;
        this.handler = callback;
    }

    /**
     * Gets the number of elements in the specified collection or array
     *
     * @return The size of news
     */
    @Override
    public int getItemCount() {
        // newsList must not be null, because its size is read directly.
        return newsList.size();
    }

    /**
     * Called by RecyclerView to display the data at the specified position.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of
     *                 the item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates MyShopArticleHolder.
        MyShopArticleHolder myShopArticleHolder = (MyShopArticleHolder) holder;

        // An image load starts only when the thumbnail URL is non-empty. The loading indicator is
        // shown first and hidden by NewsImageLoadListener once a non-null bitmap arrives.
        // Otherwise the loader clears the image and the indicator, and a load still running for
        // this view is no longer shown.
        if (!TextUtils.isEmpty(newsList.get(position).thumbnailUrl)) {
            myShopArticleHolder.articleImageLoading.setVisibility(View.VISIBLE);
            ImageLoader.displayImageWithOptions(this.context,
                    newsList.get(position).thumbnailUrl, null,
                    myShopArticleHolder.articleImage, null, -1, -1,
                    new NewsImageLoadListener(this, myShopArticleHolder.articleImage,
                            myShopArticleHolder.articleImageLoading),
                    true);
        } else {
            ImageLoader.displayImageNoPlaceholder(this.context, null,
                    myShopArticleHolder.articleImage, myShopArticleHolder.articleImageLoading);
        }

        // set content for each component article
        myShopArticleHolder.articleCategory.setText(newsList.get(position).category);
        myShopArticleHolder.articleTitle.setText(newsList.get(position).title);
        // Format time
        String reformedTime = AppUtils.formatDate(newsList.get(position).issueDate,
                "yyyyMMddhhmmss", "dd/MM/yyyy", Locale.JAPAN);
        // issueDate is read as yyyyMMddhhmmss and shown as dd/MM/yyyy, so only day, month and year
        // remain.
        myShopArticleHolder.articleTerm.setText(reformedTime);

        // OnClickListener: Link onto link_url
        if (!TextUtils.isEmpty(newsList.get(position).linkUrl)) {
            // The card gets a click listener only for a news item with a non-empty linkUrl.
            myShopArticleHolder.articleBase.setOnClickListener(
                    new NewsClickListener(this, newsList.get(position)));
        } else {
            myShopArticleHolder.articleBase.setOnClickListener(null);
        }
    }

    /**
     * Called when RecyclerView needs a new RecyclerView.ViewHolder of the given type to represent
     * an item.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.myshop_article_card_recycler,
                parent, false);
        return new MyShopArticleHolder(view);
    }
}
