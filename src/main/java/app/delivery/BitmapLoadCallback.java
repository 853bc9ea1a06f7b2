/*
 * Receives the ImageLoader result for one image view and replaces its progress bar with the loaded
 * image.
 */
package app.delivery;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.image.ImageLoader;

public class BitmapLoadCallback implements ImageLoader.ImageLoadedCallback {
    public final ImageView imageView;
    public final ProgressBar progressBar;

    public BitmapLoadCallback(FavoriteArticleAdapter adapter, ImageView imageView, ProgressBar progressBar) {
        this.imageView = imageView;
        this.progressBar = progressBar;
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        // A null bitmap leaves both views as they were, so the progress bar stays visible.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            progressBar.setVisibility(View.GONE);
        }
    }
}
