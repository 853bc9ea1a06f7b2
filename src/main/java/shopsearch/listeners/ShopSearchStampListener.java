/*
 * Receives the loaded stamp image for a check-in and calls setTransLoadingVisible with false on
 * the fragment's view. It then plays the fragment's stamp animation on the given view. The
 * downloaded bitmap is scaled to the animation_stamp_width dimension, and the bundled chk_stamp
 * drawable is used when loading returned null.
 */
package shopsearch.listeners;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import app.image.ImageLoader;
import app.model.Stamp;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.Shop;
import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

public class ShopSearchStampListener implements ImageLoader.ImageLoadedCallback {
    public final ShopSearchFragment fragment;
    public final Stamp stampInfo;
    public final ImageView stampView;
    public final Shop shop;

    public ShopSearchStampListener(ShopSearchFragment fragment, Stamp stampInfo, ImageView stampView, Shop shop) {
        this.fragment = fragment;
        this.stampInfo = stampInfo;
        this.stampView = stampView;
        this.shop = shop;
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        ShopSearchFragment.setTransLoadingVisible(fragment, fragment.getView(), false);

        if (bitmap != null) {
            int width = fragment.getResources().getDimensionPixelSize(R.dimen.animation_stamp_width);
            // Height keeps the aspect ratio, with the multiply done before the integer division: a
            // 200x300 bitmap at width 150 gives 150*300/200 = 225.
            int height = width * bitmap.getHeight() / bitmap.getWidth();
            // The false argument turns off filtering while scaling.
            Bitmap scaledStamp = Bitmap.createScaledBitmap(bitmap, width, height, false);
            fragment.playStampAnimation(stampInfo, scaledStamp, stampView);
        } else {
            // No scaling here; the drawable is decoded at the size the resources give it.
            final Bitmap defaultStamp = BitmapFactory.decodeResource(
                    fragment.getResources(), R.drawable.chk_stamp);
            fragment.playStampAnimation(stampInfo, defaultStamp, stampView);
        }
    }
}
