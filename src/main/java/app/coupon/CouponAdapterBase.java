/*
 * Lets CartDividerDecoration ask an adapter whether its first row is a header and its last row is
 * a footer.
 */
package app.coupon;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CouponAdapterBase extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public abstract boolean hasHeader();
    public abstract boolean hasFooter();
}
