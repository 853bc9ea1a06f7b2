/*
 * Shows the SCHEME_ERROR text from the fragment's arguments, or the store-following message when
 * that text is empty. Only in the no-error case does it set isFavorite to true. It then removes
 * both scheme keys, so a later run would find no error and take the success path. The fragment's
 * arguments must be set when it runs.
 */
package myshop.nav;

import android.text.TextUtils;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.fragment.myshop.ShopDetailWebFragment;

/**
 * スキーム経由の結果メッセージをトーストで表示し、引数からスキーム情報を削除する。
 */
public class ShopDetailWebErrorRunnable implements Runnable {

    public final ShopDetailWebFragment fragment;

    public ShopDetailWebErrorRunnable(ShopDetailWebFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // TextUtils.isEmpty treats both a missing key (null) and an empty string as no error.
        String errorMessages = fragment.getArguments().getString("SCHEME_ERROR");
        ShopDetailWebFragment.showFollowToast(fragment, TextUtils.isEmpty(errorMessages) ?
                fragment.getString(R.string.store_following_message) : errorMessages);

        // Update favorite status only if there is no error message
        if(TextUtils.isEmpty(errorMessages)) {
            fragment.isFavorite = true;
        }

        fragment.getArguments().remove("SCHEME_ERROR");
        fragment.getArguments().remove("IS_SCHEME");
    }
}
