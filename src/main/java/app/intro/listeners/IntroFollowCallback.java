/*
 * Load listener for the intro store-follow step. However the paged load ends, whether with an
 * error code, a failed loader or a success, it hides the fragment's loading indicator and then
 * moves on to the location permission check. The response, code and loader are not examined, so a
 * failed load does not stop the intro flow.
 */
package app.intro.listeners;

import app.api.PagedLoader;

import net.velnebex.passport.android.view.fragment.intro.IntroStoreFollowFragment;

import org.json.JSONObject;

public class IntroFollowCallback implements PagedLoader.LoadListener {
    public final IntroStoreFollowFragment fragment;

    @Override
    public void onError(int code) {

        // The indicator is turned off first and the permission check runs after it; both static
        // helpers take the fragment explicitly.
        IntroStoreFollowFragment.changeLoadingVisibility(fragment, fragment.getView(), false);

        IntroStoreFollowFragment.checkLocationPermission(this.fragment);
    }

    @Override
    public void onFail(PagedLoader<?> loader) {
        IntroStoreFollowFragment.changeLoadingVisibility(fragment, fragment.getView(), false);
        IntroStoreFollowFragment.checkLocationPermission(this.fragment);
    }

    @Override
    public void onSuccess(JSONObject jSonObj) {
        IntroStoreFollowFragment.changeLoadingVisibility(fragment, fragment.getView(), false);
        IntroStoreFollowFragment.checkLocationPermission(this.fragment);
    }

    public IntroFollowCallback(IntroStoreFollowFragment storeFollowFragment)
    {
        this.fragment = storeFollowFragment;
    }
}
