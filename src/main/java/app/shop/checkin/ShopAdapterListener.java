/*
 * Empty interface, taken as the last argument of FollowShopAdapter's constructor.
 */
package app.shop.checkin;

public interface ShopAdapterListener {
}
