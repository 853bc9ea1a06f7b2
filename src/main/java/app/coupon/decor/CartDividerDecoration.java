/*
 * Draws a horizontal divider under RecyclerView rows and reserves that much space below each row.
 * When the adapter is a CouponAdapterBase, position 0 gets no divider if the adapter reports no
 * header, and the last position gets none if it reports a footer. Any other adapter gets a divider
 * under every row. getItemOffsets reserves the space and onDraw paints into it, and both run the
 * same skip test per position.
 */
package app.coupon.decor;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.coupon.CouponAdapterBase;

import androidx.core.view.ViewCompat;

import net.velnebex.passport.android.fi.R;

public class CartDividerDecoration extends RecyclerView.ItemDecoration {
    public final Drawable divider;
    public final int dividerHeight;

    public CartDividerDecoration(Resources res) {
        divider = res.getDrawable(R.drawable.cart_divider, null);
        // The default divider uses the cart_divider drawable and is one pixel tall.
        dividerHeight = 1;
    }

    public CartDividerDecoration(Resources res, int dividerResId, int dividerHeight) {
        divider = res.getDrawable(dividerResId, null);
        this.dividerHeight = dividerHeight;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                RecyclerView.State state) {

        int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
        // This test must match the skip test in onDraw(). Otherwise space is reserved with no
        // divider, or a divider is drawn where no space was reserved.
        if ((position == 0 && parent.getAdapter() instanceof CouponAdapterBase && !((CouponAdapterBase) parent.getAdapter()).hasHeader())
                || (position == parent.getAdapter().getItemCount() - 1 && parent.getAdapter() instanceof CouponAdapterBase && ((CouponAdapterBase) parent.getAdapter()).hasFooter())) {
            outRect.set(0, 0, 0, 0);
        } else {
            // Reserves room below the row for the divider drawn in onDraw().
            outRect.set(0, 0, 0, dividerHeight);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        // The divider spans the list width inside its left and right padding, not the child's own
        // bounds.
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            int position = params.getViewLayoutPosition();
            if ((position == 0 && parent.getAdapter() instanceof CouponAdapterBase && !((CouponAdapterBase) parent.getAdapter()).hasHeader())
                    || (position == parent.getAdapter().getItemCount() - 1 && parent.getAdapter() instanceof CouponAdapterBase && ((CouponAdapterBase) parent.getAdapter()).hasFooter())) {
                // どの条件にも合致しない場合のみdrawするようにした
                continue;
            }

            // The divider starts below the child's bottom edge and bottom margin, offset by
            // the child's translation Y.
            int top = child.getBottom() + params.bottomMargin + Math.round(ViewCompat.getTranslationY(child));
            // For example, a child with bottom 300, bottom margin 8, translation 0 and divider
            // height 1 gets a divider from y 308 to 309.
            int bottom = top + dividerHeight;

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

}
