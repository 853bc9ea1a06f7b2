/*
 * Puts a loaded bitmap into a nearby card's image and hides that card's spinner; NearbyShopAdapter
 * hands one to ImageLoader for each bind.
 */
package app.myshop.home;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.image.ImageLoader;

public class NearbyImageCallback implements ImageLoader.ImageLoadedCallback {

    public final ImageView imageView;
    public final ProgressBar progressBar;

    public NearbyImageCallback(NearbyShopAdapter nearbyShopAdapter, ImageView imageView, ProgressBar progressBar) {
        this.imageView = imageView;
        this.progressBar = progressBar;
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        // A null bitmap changes nothing, so the spinner stays in whatever state it already had.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            progressBar.setVisibility(View.GONE);
        }
    }
}
