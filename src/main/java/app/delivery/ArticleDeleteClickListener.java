/*
 * Asks the user to confirm removing a favorite article and, on OK, sends the delete request for
 * newsId. The dialog is built on the adapter's context. The positive button creates a
 * FavoriteArticleRequest, wraps adapter.callback in a DeleteReplyCallback, adds "newsid" to the
 * common auth parameters and sends the request to the delete-article endpoint. The negative button
 * has no listener, so it only closes the dialog.
 */
package app.delivery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import app.image.RequestParams;
import app.api.ResponseCallback;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import app.net.favorite.FavoriteArticleRequest;

import app.util.TextBuilder;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.favorite.FavoriteArticle;

public class ArticleDeleteClickListener implements View.OnClickListener {
    public final FavoriteArticleAdapter adapter;
    public final FavoriteArticle article;
    /**
     * Sent as the "newsid" request parameter; article is used only by the Runnable handed to
     * DeleteReplyCallback.
     */
    public final String newsId;

    public ArticleDeleteClickListener(FavoriteArticleAdapter adapter, FavoriteArticle article, String newsId) {
        this.adapter = adapter;
        this.article = article;
        this.newsId = newsId;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
        // Because the dialog is cancelable, the back button closes it without sending anything.
        builder.setMessage(adapter.context.getString(R.string.favorite_delete_button_message))
                .setCancelable(true)
                .setPositiveButton(adapter.context.getString(R.string.favorite_delete_button_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FavoriteArticleRequest request = new FavoriteArticleRequest(adapter.context);
                                // The reply stores its own article in pendingArticle just before
                                // adapter.callback handles a success.
                                ResponseCallback callback = new DeleteReplyCallback(adapter.callback, new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.pendingArticle = article;
                                    }
                                });
                                // Starts from the common auth parameters built for the request's
                                // context, then adds newsid to the same map.
                                RequestParams params = AuthParams.buildCommonParams(request.context);
                                params.params.put("newsid", newsId);
                                Context context = request.context;
                                ApiUrls apiUrls = new ApiUrls(context);
                                // url holds baseUrl plus the Mpl v4 path. It is passed to TextBuilder
                                // together with the delete-article string resource.
                                StringBuilder url = new StringBuilder().append(ApiUrls.baseUrl)
                                        .append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
                                // The endpoint resource is resolved through the static
                                // ApiUrls.context, not request.context. Each OK tap sends a new
                                // request with its own callback.
                                request.sendRequest(TextBuilder.appendResource(ApiUrls.context, R.string.api_delete_favorite_article, url), callback, params, false);
                            }
                        })
                .setNegativeButton(adapter.context.getString(R.string.favorite_delete_button_cancel), null);
        AlertDialog deleteDialog = builder.create();
        // Nothing is sent until the user taps OK in this dialog.
        deleteDialog.show();
    }
}
