/*
 * Image-load callback that shows a delivered bitmap in the held ImageView and hides the held
 * ProgressBar.
 */
package app.ui.common;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.image.ImageLoader;

import net.velnebex.passport.android.fragment.common.SideMenuFragment;

public class BitmapLoadListener implements ImageLoader.ImageLoadedCallback {
    public final ImageView imageView;
    public final ProgressBar progressBar;

    public BitmapLoadListener(SideMenuFragment f, ImageView image, ProgressBar progress) {
        imageView = image;
        progressBar = progress;
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        // A null bitmap changes nothing, so the progress bar stays visible and any earlier image
        // is kept.
        if (null != bitmap) {
            imageView.setImageBitmap(bitmap);
            progressBar.setVisibility(View.GONE);
        }
    }
}
