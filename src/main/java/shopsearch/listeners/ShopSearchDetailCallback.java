/*
 * Handles the outcome of a nearby-shop request for the shop search screen. Every outcome first
 * calls finish on the stored request and hides the loading indicator. On error or failure it shows
 * a data-fetch alert and passes null to showNearbyShops. On success it stores the request's cached
 * items in the fragment's shops field and shows them.
 */
package shopsearch.listeners;

import app.api.NearbyShopRequest;
import app.api.PagedLoader;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

import org.json.JSONObject;

public class ShopSearchDetailCallback implements PagedLoader.LoadListener {
    public final ShopSearchFragment fragment;
    public final NearbyShopRequest loader;

    public ShopSearchDetailCallback(ShopSearchFragment fragment, NearbyShopRequest loader) {
        this.fragment = fragment;
        this.loader = loader;
    }

    @Override
    public void onError(int statusCode) {
        loader.finish();

        ShopSearchFragment.setLoadingVisible(fragment, false);

        fragment.showAlert(fragment.getString(R.string.api_error_message_failed_get_data));
        fragment.showNearbyShops(null);
    }

    @Override
    public void onFail(PagedLoader<?> loader) {
        // this.loader is needed because the parameter of the same name shadows the field; the
        // stored request is the one finished.
        this.loader.finish();

        ShopSearchFragment.setLoadingVisible(fragment, false);

        fragment.showAlert(fragment.getString(R.string.api_error_message_failed_get_data));
        fragment.showNearbyShops(null);
    }

    @Override
    public void onSuccess(JSONObject data) {
        loader.finish();

        ShopSearchFragment.setLoadingVisible(fragment, false);

        // The items are read from the request's cache after finish has been called, and the same
        // list is both kept on the fragment and displayed.
        fragment.shops = loader.loadCachedItems();
        fragment.showNearbyShops(fragment.shops);
    }
}
