/*
 * Behaves as OtherListWebViewFragment, with the portrait-ready bar set to hidden with a back
 * button.
 */
package net.velnebex.passport.android.view.fragment.webview;

public class ProductListWebViewFragment extends OtherListWebViewFragment {
  
    @Override
    public void onPortraitReady() {
        this.hideActionBar();
        this.showBackButton();
    }

}
