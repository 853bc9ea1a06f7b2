/*
 * Binds the list of favourite articles to recycled cards and handles the reply to a delete
 * request. Each bind fills the texts and starts or clears the thumbnail load. It also attaches a
 * delete listener and, when the article has a link, an item click listener. When the shared
 * callback reports success, it finds pendingArticle in the list, removes it, notifies the
 * fragment's RecyclerView and shows the empty message once no items remain.
 */
package app.delivery;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.api.ResponseCallback;
import app.image.ImageLoader;
import app.util.AppUtils;

import java.util.List;
import java.util.Locale;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.favorite.FavoriteArticle;
import net.velnebex.passport.android.view.fragment.favorite.FavoriteTabArticleFragment;

import org.json.JSONObject;

public class FavoriteArticleAdapter extends RecyclerView.Adapter {

    /*
     * 削除した項目の位置
     */
    public static int pendingDeletePosition = -1;
    public Context context;
    /**
     * Declared as the empty ArticleListener, but the delete callback casts it to
     * FavoriteTabArticleFragment.ArticleDeleteHandler, so it must hold one before a success
     * arrives or the cast throws.
     */
    public FavoriteArticleAdapter.ArticleListener listener;
    /*
     * お気に入り記事の一覧
     */
    public List<FavoriteArticle> articles;

    /*
     * 削除中のお気に入り記事
     */
    public FavoriteArticle pendingArticle;

    /**
     * Has no methods; it serves only as the declared type of listener.
     */
    public interface ArticleListener {
    }

    /**
     * Looks up each card's views once when the card is inflated, so binding a recycled card does
     * not search the view tree again.
     */
    public static class FavoriteArticleViewHolder extends RecyclerView.ViewHolder {

        public TextView categoryView, titleView, bodyView, createdView;
        public Button deleteButton;
        public LinearLayout baseLayout;
        public ImageView imageView;
        public ProgressBar imageLoadingView;

        public FavoriteArticleViewHolder(View itemView) {
            super(itemView);

            categoryView = (TextView) itemView.findViewById(R.id.favorite_card_category);
            titleView = (TextView) itemView.findViewById(R.id.favorite_card_title);
            imageView = (ImageView) itemView.findViewById(R.id.favorite_article_card_image);
            imageLoadingView = (ProgressBar) itemView.findViewById(R.id.favorite_article_card_image_loading);
            bodyView = (TextView) itemView.findViewById(R.id.favorite_article_card_text);
            createdView = (TextView) itemView.findViewById(R.id.favorite_article_card_created);
            deleteButton = (Button) itemView.findViewById(R.id.favorite_button_event_article_delete);
            baseLayout = (LinearLayout) itemView.findViewById(R.id.favorite_card_base_article);

        }

    }

    public FavoriteArticleAdapter(Context c, List<FavoriteArticle> list) {
        this.articles = list;
        this.context = c;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.favorite_card_recycler_article, parent, false);

        return new FavoriteArticleAdapter.FavoriteArticleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates FavoriteArticleViewHolder.
        FavoriteArticleAdapter.FavoriteArticleViewHolder articleHolder = (FavoriteArticleAdapter.FavoriteArticleViewHolder) holder;

        articleHolder.categoryView.setText(articles.get(position).category);
        articleHolder.titleView.setText(articles.get(position).title);

        // With a null or empty URL no load starts: the loader clears the image and the spinner,
        // and a load still running for this view is no longer shown.
        if(!TextUtils.isEmpty(articles.get(position).thumbnailUrl)) {
            // The spinner is made visible before the load because a recycled holder may still have
            // it hidden from an earlier row.
            articleHolder.imageLoadingView.setVisibility(View.VISIBLE);
            ImageLoader.displayImageWithOptions(
                    context,
                    articles.get(position).thumbnailUrl,
                    null,
                    articleHolder.imageView,
                    null,
                    -1,
                    -1,
                    new BitmapLoadCallback(this, articleHolder.imageView, articleHolder.imageLoadingView),
                    true
            );
        } else {
            ImageLoader.displayImageNoPlaceholder(context, null, articleHolder.imageView, articleHolder.imageLoadingView);
        }
        articleHolder.bodyView.setText(articles.get(position).newsText);

        // addDate must not be null; an empty string hides the date line, and visibility is set in
        // both branches because the recycled view may carry the other state.
        if(articles.get(position).addDate.isEmpty()){
            articleHolder.createdView.setVisibility(View.GONE);
        } else {
            articleHolder.createdView.setVisibility(View.VISIBLE);
            // The stored stamp is passed with an input pattern and the d/M/yyyy display pattern,
            // and the result fills the favorite_article_add_date_suffix string.
            String formatted = AppUtils.formatDate(articles.get(position).addDate, "yyyyMMddhhmmss", "d/M/yyyy", Locale.JAPAN);
            String suffix = context.getResources().getString(R.string.favorite_article_add_date_suffix, formatted);
            articleHolder.createdView.setText(suffix);
        }

        // The article and its newsId are captured now, so the delete listener refers to this item
        // even after the list changes.
        articleHolder.deleteButton.setOnClickListener(
                new ArticleDeleteClickListener(this, articles.get(position), articles.get(position).newsId)
        );
        if (!TextUtils.isEmpty(articles.get(position).linkUrl)) {
            articleHolder.baseLayout.setOnClickListener(
                    new DeliveryItemClickListener(this, position)
            );
        } else {
            // Clearing the listener stops a recycled card from keeping the click target of an
            // earlier row that had a link.
            articleHolder.baseLayout.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    /*
     * お気に入り記事削除完了時に呼ばれるコールバック
     */
    public ResponseCallback callback = new ResponseCallback() {
        @Override
        public void onSuccess(JSONObject response) {
            String resultMessage = context.getString(R.string.favorite_delete_button_result);
            new AlertDialog.Builder(context)
                    .setMessage(resultMessage)
                    .setPositiveButton(context.getString(R.string.positive_button_string), null)
                    .create().show();

            // indexOf compares with equals, so pendingArticle must be an element of the list; a
            // null or stale value gives -1 and takes the failure path.
            int indexOfPending = articles.indexOf(pendingArticle);
            if (indexOfPending != -1) {
                articles.remove(indexOfPending);
                pendingArticle = null;
                pendingDeletePosition = indexOfPending;

                // 一覧画面に削除した項目を通知する
                FavoriteTabArticleFragment.ArticleDeleteHandler handler = (FavoriteTabArticleFragment.ArticleDeleteHandler)listener;
                // notifyItemRemoved animates the removal at the recorded index; the full refresh
                // after it rebinds every card so the positions given to click listeners match the
                // shortened list.
                handler.fragment.recyclerView.getAdapter().notifyItemRemoved(pendingDeletePosition);
                handler.fragment.recyclerView.getAdapter().notifyDataSetChanged();
                // The field is static, shared by every article adapter, and is back to -1 after
                // each completed removal.
                pendingDeletePosition = -1;
                // お気に入り記事が無くなった場合
                if(handler.fragment.recyclerView.getAdapter().getItemCount() == 0) {
                    // The empty message is only made visible here, never hidden again.
                    handler.fragment.emptyMessageView.setVisibility(View.VISIBLE);
                }

            } else {
                onFailure("お気に入り記事の削除に失敗しました。");
            }
        }

        @Override
        public void onFailure(String msg) {
            // Both failure paths show the same titled alert and leave pendingArticle as it was.
            showAlert(FavoriteArticleAdapter.this, context.getString(R.string.delete_error), context.getString(R.string.delete_error_description));
            pendingDeletePosition = -1;
        }

        @Override
        public void onError(int errorCode){
            showAlert(FavoriteArticleAdapter.this, context.getString(R.string.delete_error), context.getString(R.string.delete_error_description));
            pendingDeletePosition = -1;
        }
    };

    /**
     * Shows a titled alert whose single button only dismisses it.
     */
    public static void showAlert(FavoriteArticleAdapter adapter, String title, String message) {
        new AlertDialog.Builder(adapter.context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(adapter.context.getString(R.string.positive_button_string), null)
                .create().show();
    }



}
