package app.myshop.home;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.image.ImageLoader;

/**
 * NearbyDigestAdapter utility class : Listener to display nearby image
 */
public class NearbyImageLoadListener implements ImageLoader.ImageLoadedCallback {

    public final ImageView imageView;
    public final ProgressBar progressBar;

    /**
     * Constructor
     * @param adapter The NearbyDigestAdapter
     * @param tmpView The nearby image view
     * @param bar The progress bar
     */
    public NearbyImageLoadListener(NearbyDigestAdapter adapter, ImageView tmpView,
                                   ProgressBar bar) {
        this.imageView = tmpView;
        this.progressBar = bar;
    }

    @Override
    public void onBitmapReady(final Bitmap bitmap) {
        // A null bitmap changes nothing: the progress bar stays visible and the image view keeps
        // any earlier picture.
        if (bitmap != null) {
            this.imageView.setImageBitmap(bitmap);
            this.progressBar.setVisibility(View.GONE);
        }
    }
}
