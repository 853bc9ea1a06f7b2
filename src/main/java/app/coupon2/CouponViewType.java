/*
 * Fixed integer view types for coupon rows; CouponAdapter compares getViewType results with
 * RecyclerView's viewType argument.
 */
package app.coupon2;

public enum CouponViewType {
    COUNT(0),
    NO_COUPON_MESSAGE(1),
    BARCODE(2),
    CARD(3);

    public int viewType;

    CouponViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getViewType() {
        return viewType;
    }
}
