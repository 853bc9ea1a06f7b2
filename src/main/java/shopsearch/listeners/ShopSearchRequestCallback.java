/*
 * Whatever the outcome of the request it listens to, whether HTTP error, failure or success, it
 * starts loading recommended shops on the fragment. The status code, loader and response data are
 * ignored.
 */
package shopsearch.listeners;

import app.api.PagedLoader;

import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

import org.json.JSONObject;

public class ShopSearchRequestCallback implements PagedLoader.LoadListener {
    public final ShopSearchFragment fragment;

    public ShopSearchRequestCallback(ShopSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(int statusCode) {
        ShopSearchFragment.loadRecommendedShops(fragment);
    }

    @Override
    public void onFail(PagedLoader<?> loader) {
        ShopSearchFragment.loadRecommendedShops(fragment);
    }

    @Override
    public void onSuccess(JSONObject data) {
        ShopSearchFragment.loadRecommendedShops(fragment);
    }
}
