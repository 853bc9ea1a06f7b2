/*
 * Finishes a stamp image once loading ends by calling StampAdapter.applyStampEffect with the index
 * of the stamp at the stored position. When no bitmap arrived, it uses the bundled chk_stamp_list
 * drawable, but only in CheckIn mode or for Prefectures stamps that have a positive stamp ID.
 * Otherwise it leaves the view unchanged.
 */
package app.stamp.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.image.ImageLoader;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.fragment.shopSearch.StampBookFragment;

/**
 * Stamp image loader callback
 */
public class StampImageCallback implements ImageLoader.ImageLoadedCallback {
    public final StampAdapter adapter;
    public final int position;
    public final StampAdapter.StampViewHolder holder;

    public StampImageCallback(final StampAdapter adapter, final int position, final StampAdapter.StampViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onBitmapReady(final Bitmap bitmap) {
        // The stamp is read from the adapter's list when the callback runs, so that list must
        // still have an entry at this position.
        final int stampIndex = adapter.stamps.get(position).stampIndex;

        // The early return covers every other sort type, and also Prefectures stamps with stampId
        // 0 or below.
        if (bitmap == null) {
            //load chk_stamp_list.png in check-in mode, or in prefectures mode when the stamp has an id
            if (!adapter.stampBookType.equals(StampBookFragment.SortType.CheckIn)
                    && !(adapter.stampBookType.equals(StampBookFragment.SortType.Prefectures)
                    && adapter.stamps.get(position).stampId > 0)) {
                return;
            }
            // The fallback drawable goes through the same scale, rotate, fade and tint effect as a
            // downloaded image.
            final Bitmap use_bitmap = BitmapFactory.decodeResource(adapter.context.getResources(),
                    R.drawable.chk_stamp_list);
            StampAdapter.applyStampEffect(adapter, holder.stampImage, use_bitmap, stampIndex);

            //load stamp image
        } else {
            StampAdapter.applyStampEffect(adapter, holder.stampImage, bitmap, stampIndex);
        }
    }
}
