/*
 * Load listener like IntroFollowCallback, but every outcome ends by showing the shop list instead
 * of checking location permission. Error code, failed loader and success each hide the loading
 * indicator first and then call showShopList.
 */
package app.intro.listeners;

import app.api.PagedLoader;

import net.velnebex.passport.android.view.fragment.intro.IntroStoreFollowFragment;

import org.json.JSONObject;

public class IntroFollowFallbackCallback implements PagedLoader.LoadListener {
    public final IntroStoreFollowFragment fragment;

    @Override
    public void onError(int code) {
        IntroStoreFollowFragment.changeLoadingVisibility(fragment, fragment.getView(), false);
        // The error code is not examined, so the shop list appears even when the load reported an
        // error.
        IntroStoreFollowFragment.showShopList(this.fragment);
    }

    @Override
    public void onFail(PagedLoader<?> loader) {
        IntroStoreFollowFragment.changeLoadingVisibility(fragment, fragment.getView(), false);
        IntroStoreFollowFragment.showShopList(this.fragment);
    }

    @Override
    public void onSuccess(JSONObject jSonObj) {
        IntroStoreFollowFragment.changeLoadingVisibility(fragment, fragment.getView(), false);
        IntroStoreFollowFragment.showShopList(this.fragment);
    }

    public IntroFollowFallbackCallback(IntroStoreFollowFragment storeFollowFragment)
    {
        this.fragment = storeFollowFragment;
    }
}
