/*
 * Receives a loaded bitmap and shows it in the bound ImageView, hiding the progress bar only when
 * a bitmap actually arrived.
 */
package app.delivery;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.image.ImageLoader;

/**
 * Bind bitmap and imageview
 */
public class BitmapTarget implements ImageLoader.ImageLoadedCallback {

    public final ImageView image;
    public final ProgressBar progress;

    public BitmapTarget(final FavoriteProductAdapter adapter, final ImageView image,
                 final ProgressBar progress) {
        this.image = image;
        this.progress = progress;
    }

    @Override
    public void onBitmapReady(final Bitmap bitmap) {
        // A null bitmap leaves both views untouched, so the progress bar stays visible.
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
            progress.setVisibility(View.GONE);
        }
    }
}
