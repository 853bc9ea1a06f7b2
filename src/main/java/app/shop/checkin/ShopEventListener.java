/*
 * Empty interface typing CheckInShopAdapter.secondaryListener, which CheckInClickListener casts to
 * its handler.
 */
package app.shop.checkin;

public interface ShopEventListener {
}
