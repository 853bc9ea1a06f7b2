package app.coupon2;

/**
 * Empty marker type; CouponAdapter's barcode click handler casts it to CouponFragmentListener.
 */
public interface CouponCallback {
}
