package app.coupon2;

/**
 * Empty marker type; CouponAdapter's barcode click handler casts it to CouponFragment.CouponFragmentCallback.
 */
public interface CouponCallback {
}
