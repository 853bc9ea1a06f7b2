/*
 * Recycler view holder for the coupon count row. It caches the count text and its surrounding
 * area, both found in the row view once at construction.
 */
package app.coupon.holder;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import net.velnebex.passport.android.fi.R;

/**
 * クーポンカウントホルダー
 */
public class CouponCountHolder extends RecyclerView.ViewHolder {
    public TextView couponCount;
    public ConstraintLayout couponCountArea;
    public CouponCountHolder(View view) {
        super(view);
        // クーポン枚数
        couponCount = view.findViewById(R.id.coupon_count);
        // クーポン合計ビュー
        couponCountArea = view.findViewById(R.id.coupon_count_area);
    }
}
