/*
 * Reads toastView from the fragment at each callback rather than caching it, so the view must
 * exist before the animator starts. Start makes it VISIBLE, while end and cancel set it to GONE,
 * which also takes it out of layout.
 */
package myshop.nav;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import net.velnebex.passport.android.view.fragment.myshop.ShopDetailWebFragment;

/**
 * フォロートーストをアニメーション中だけ表示する。
 */
public class ShopDetailWebAnimatorListener extends AnimatorListenerAdapter {

    public final ShopDetailWebFragment fragment;

    public ShopDetailWebAnimatorListener(ShopDetailWebFragment fragment) {
        this.fragment = fragment;
    }

    // アニメーションの終了時にトースト表示をやめる。
    @Override
    public void onAnimationEnd(Animator animation) {
        fragment.toastView.setVisibility(View.GONE);
    }

    // アニメーションが途中で終了するようなことがあった場合も、トースト表示はやめる。
    @Override
    public void onAnimationCancel(Animator animation) {
        // On cancel the Animator framework calls onAnimationEnd as well, so GONE is simply set
        // twice.
        fragment.toastView.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationStart(Animator animator) {
        fragment.toastView.setVisibility(View.VISIBLE);
    }
}
