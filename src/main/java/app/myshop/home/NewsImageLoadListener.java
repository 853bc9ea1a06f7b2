package app.myshop.home;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.image.ImageLoader;

/**
 * NewsAdapter utility class : Listener to display news image
 */
public class NewsImageLoadListener implements ImageLoader.ImageLoadedCallback {

    public final ImageView imageView;
    public final ProgressBar progressBar;

    /**
     * Constructor
     * @param adapter The NewsAdapter
     * @param view The image view
     * @param bar The progress bar
     */
    public NewsImageLoadListener(NewsAdapter adapter, ImageView view, ProgressBar bar) {
        this.imageView = view;
        this.progressBar = bar;
    }

    @Override
    public void onBitmapReady(final Bitmap bitmap) {
        // A null bitmap changes nothing: the progress bar stays visible and the view keeps any
        // earlier image.
        if (bitmap != null) {
            this.imageView.setImageBitmap(bitmap);
            this.progressBar.setVisibility(View.GONE);
        }
    }
}
