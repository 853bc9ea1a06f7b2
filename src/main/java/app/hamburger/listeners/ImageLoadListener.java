/*
 * Callback handed to ImageLoader: when a bitmap arrives, it is put into the given image view and
 * the progress bar that showed loading is hidden.
 */
package app.hamburger.listeners;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.image.ImageLoader;

import net.velnebex.passport.android.view.fragment.hamburger.MyPageFragment;

public class ImageLoadListener implements ImageLoader.ImageLoadedCallback {
    public final ImageView imageView;
    public final ProgressBar progressBar;

    @Override
    public void onBitmapReady(Bitmap bitmap)
    {
        // On a null bitmap nothing changes, so the progress bar stays visible and the view keeps
        // whatever image it already shows.
        if(bitmap != null) {
            imageView.setImageBitmap(bitmap);
            progressBar.setVisibility(View.GONE);
        }
    }

    public ImageLoadListener(MyPageFragment myPageFragment, ImageView imageView, ProgressBar progressBar){
        this.imageView = imageView;
        this.progressBar = progressBar;
    }
}
