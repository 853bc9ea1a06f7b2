package app.myshop.home;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.image.ImageLoader;

/**
 * Listener to display event image
 */
public class EventImageLoadListener implements ImageLoader.ImageLoadedCallback {

    public final ProgressBar progressBar;
    public final ImageView imageView;

    /**
     * Constructor
     *
     * @param adapter The EventAdapter
     * @param tmpView The view of event image
     * @param bar progress bar
     */
    public EventImageLoadListener(EventAdapter adapter, ImageView tmpView, ProgressBar bar) {
        this.imageView = tmpView;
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
