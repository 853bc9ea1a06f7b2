/*
 * Reloads the cart page of the given CartWebFragment whatever the paged load's outcome. Success,
 * an error code and failure all call CartWebFragment.reloadCartPage, and the data, the code and
 * the loader passed in are ignored.
 */
package app.web.client;

import app.api.PagedLoader;

import net.velnebex.passport.android.fragment.web.CartWebFragment;

import org.json.JSONObject;

/**
 * Callback when cart API response to CartWebFragment
 *
 */
public class CartWebCallback implements PagedLoader.LoadListener {
    public final CartWebFragment fragment;

    public CartWebCallback(CartWebFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(JSONObject data) {
        CartWebFragment.reloadCartPage(fragment);
    }

    /*
     * For PagedLoader.LoadListener
     */
    @Override
    public void onError(int errorCode) {
        CartWebFragment.reloadCartPage(fragment);
    }

    @Override
    public void onFail(PagedLoader<?> loader) {
        CartWebFragment.reloadCartPage(fragment);
    }

}
