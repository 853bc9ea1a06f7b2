/*
 * Chains a follow-up animation onto a check-in stamp animation. When the first animation ends, it
 * loads checkin_action_after and plays it on the container. When that one ends, it removes the
 * stamp view, makes the container background transparent and sets it not clickable. Start and
 * repeat events of both animations are ignored.
 */
package shopsearch.listeners;

import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

public class ShopSearchAnimationListener implements Animation.AnimationListener {

    public final ShopSearchFragment fragment;
    public final RelativeLayout container;
    public final ImageView stampView;

    public ShopSearchAnimationListener(ShopSearchFragment fragment, RelativeLayout container, ImageView stampView) {
        this.fragment = fragment;
        this.container = container;
        this.stampView = stampView;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The fragment's activity is the context here, so the fragment must still be attached when
        // the first animation finishes.
        final Animation afterAnim = AnimationUtils.loadAnimation(
                fragment.getActivity(), R.anim.checkin_action_after);
        afterAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The stamp is removed only after the follow-up animation, so it stays in the
                // container for the whole sequence.
                container.removeView(stampView);
                container.setBackgroundColor(Color.TRANSPARENT);
                container.setClickable(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        container.startAnimation(afterAnim);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
