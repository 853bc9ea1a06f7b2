/*
 * Recycler view holder that caches only the area showing the no-coupon message, with no other
 * views or behavior.
 */
package app.coupon.holder;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import net.velnebex.passport.android.fi.R;

/**
 * ノークーポンメッセージホルダー
 */
public class NoCouponMessageHolder extends RecyclerView.ViewHolder {
    public ConstraintLayout noCouponMessageArea;
    public NoCouponMessageHolder(View view) {
        super(view);
        // NoCouponメッセージベース
        noCouponMessageArea = view.findViewById(R.id.no_coupon_message_area);
    }
}
