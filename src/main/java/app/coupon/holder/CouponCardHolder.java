/*
 * Recycler view holder for a coupon card. It caches the card base, the coupon image, its loading
 * spinner and the label for a missing image, so binding code can switch between them.
 */
package app.coupon.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import net.velnebex.passport.android.fi.R;

/**
 * クーポンカードホルダー
 */
public class CouponCardHolder extends RecyclerView.ViewHolder {
    public ConstraintLayout noCouponImageLabel;
    public ImageView couponImage;
    public ProgressBar couponImageLoading;
    public LinearLayout couponCardBase;
    public CouponCardHolder(View view) {
        // All four lookups run once here; an id missing from the inflated layout leaves its field
        // null.
        super(view);
        // 画像がない場合のラベル
        noCouponImageLabel = view.findViewById(R.id.no_coupon_image_label);
        // クーポンの画像
        couponImage = view.findViewById(R.id.coupon_image);
        // 画像のローディング
        couponImageLoading = view.findViewById(R.id.coupon_image_loading);
        // ベースカード
        couponCardBase = view.findViewById(R.id.coupon_card_base);
    }
}
