/*
 * Empty interface typing CheckInShopAdapter.listener, which CheckInClickListener casts after a
 * successful check-in.
 */
package app.shop.checkin;

public interface ShopStateListener {
}
