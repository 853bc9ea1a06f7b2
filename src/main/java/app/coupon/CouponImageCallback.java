/*
 * Receives a loaded coupon image, scales it to the coupon card width while keeping its
 * proportions, shows it in the given ImageView and hides the progress bar. The adapter is held
 * only to reach its context for the width resource.
 */
package app.coupon;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.image.ImageLoader;

import net.velnebex.passport.android.fi.R;

public class CouponImageCallback implements ImageLoader.ImageLoadedCallback {
    public final CouponAdapter adapter;
    public final ImageView imageView;
    public final ProgressBar progressBar;

    public CouponImageCallback(CouponAdapter a, ImageView i, ProgressBar p) {
        adapter = a;
        imageView = i;
        progressBar = p;
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        // A null bitmap leaves the progress bar visible and the view unchanged.
        if (bitmap != null) {
            // Scale to the coupon width, keeping the aspect ratio
            int maxImageWidth = adapter.context.getResources().getDimensionPixelSize(R.dimen.coupon_width_normal);
            // The height follows the source ratio in integer arithmetic; for example, a 400x300
            // bitmap at width 600 gets a height of 600*300/400 = 450.
            int maxImageHeight = maxImageWidth * bitmap.getHeight() / bitmap.getWidth();
            bitmap = Bitmap.createScaledBitmap(bitmap, maxImageWidth, maxImageHeight,
                    true);

            imageView.setImageBitmap(bitmap);
            progressBar.setVisibility(View.GONE);
        }
    }
}
