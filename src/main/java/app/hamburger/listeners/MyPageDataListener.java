/*
 * Fills the my-page profile header from an Account. The nickname goes into the fragment's name
 * text. The icon string goes to ImageLoader along with a default drawable. An ImageLoadListener is
 * bound to the fragment's own image view and progress bar, so the bitmap replaces the loading
 * state once it is ready.
 */
package app.hamburger.listeners;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.api.AccountApi;
import app.image.ImageLoader;
import app.model.Account;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.fragment.hamburger.MyPageFragment;

public class MyPageDataListener implements AccountApi.ResultListener {
    public final MyPageFragment fragment;

    public void bindProfile(Account account)
    {
        fragment.userNameText.setText(account.nickName);
        Context ctx = fragment.getContext();
        String userIconImage = account.userIconImage;
        // The default drawable and the icon string are both passed to the loader in the call
        // below.
        Drawable default_icon = androidx.core.content.ContextCompat.getDrawable(fragment.getContext(), R.drawable.idcard_default_icon);

        final ImageView userImageView = fragment.userImageView;
        final ProgressBar userImageLoading = fragment.userImageLoading;

        // This listener updates the same view passed to the loader, so both must refer to the
        // fragment's fields.
        ImageLoadListener listener = new ImageLoadListener(fragment, userImageView, userImageLoading);
        ImageLoader.displayImageWithOptions(ctx, userIconImage, default_icon, userImageView, null, -1, -1, listener, true);
    }

    public MyPageDataListener(MyPageFragment myPageFragment) {
        this.fragment = myPageFragment;
    }
}
