/*
 * Image-load callback for a category card. When the bitmap is ready it hides the card's progress
 * bar.
 */
package app.shopping.card;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.image.ImageLoader;

/**
 * A category card's image load ended: the spinner goes away.
 */
public class CategoryImageLoadListener implements ImageLoader.ImageLoadedCallback {
    public final CategoryCardAdapter adapter;
    public final ImageView image;
    public final ProgressBar loading;

    public CategoryImageLoadListener(CategoryCardAdapter adapter, ImageView image, ProgressBar loading) {
        this.adapter = adapter;
        this.image = image;
        this.loading = loading;
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        // GONE rather than INVISIBLE, so the spinner stops taking layout space. The bitmap itself
        // is not touched here.
        loading.setVisibility(View.GONE);
    }
}
