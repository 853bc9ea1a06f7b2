/*
 * Frame layout that lets the user close its screen by dragging the content away.
 * onInterceptTouchEvent fixes the drag direction on the first movement beyond 20px and takes over
 * a vertical drag only when the inner scrollable child is at its top and the finger is moving
 * down. The OnSwipeTouchListener set in the constructor handles touches after that, and
 * SwipeGestureListener, through the gesture detector, moves the first child. CloseAnimatorListener
 * finishes the hosting Activity with a fade when a close animation ends.
 */
package net.velnebex.passport.android.view;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import net.velnebex.passport.android.fi.R;

import app.view.OnSwipeTouchListener;

/**
 * Description:
 * スワイプで画面を閉じられるFrameLayout
 */
public class SwipeContentView extends FrameLayout {

    /**
     * Direction fixed in onInterceptTouchEvent for the current gesture; it is reset to null on
     * each down event.
     */
    public ScrollDirection scrollDirection;
    /**
     * Direction latched by SwipeGestureListener while scrolling; it is null until onScroll first
     * sets it.
     */
    public ScrollDirection scrollDirectionOnScroll;

    public float downX;
    public float downY;
    /**
     * Y of the previous intercepted event, used to tell whether the finger is moving down.
     */
    public float lastTouchY;

    /**
     * The field initializer runs after the superclass constructor, so getContext already returns
     * the context passed in.
     */
    public final GestureDetector gestureDetector = new GestureDetector(getContext(),
            new SwipeGestureListener(this));

    public SwipeContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }

        setOnTouchListener(new OnSwipeTouchListener(this));
    }

    public static float closeValueOf(SwipeContentView view) {
        return view.getCloseValue();
    }

    private float getCloseValue() {
        // 200dp converted to pixels, for example 600px at density 3.0.
        final float scale = getResources().getDisplayMetrics().density;
        return 200 * scale;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downX = ev.getX();
                scrollDirection = null;
                break;
            case MotionEvent.ACTION_MOVE:
                // The direction is decided once per gesture, on raw pixels rather than dp.
                // Vertical is checked first, so a move of 25px down and 30px right counts as
                // vertical.
                if (scrollDirection == null) {
                    float diffY = 0;
                    if (ev.getY() > downY) {
                        diffY = ev.getY() - downY;
                    } else if (ev.getY() < downY) {
                        diffY = downY - ev.getY();
                    }
                    float diffX =0;
                    if (ev.getX() > downX) {
                        diffX = ev.getX() - downX;
                    } else if (ev.getX() < downX) {
                        diffX = downX - ev.getX();
                    }
                    // diffY and diffX are already non-negative, so Math.abs leaves them unchanged.
                    if (Math.abs(diffY) > 20f) {
                        scrollDirection = ScrollDirection.Vertical;
                    } else if (Math.abs(diffX) > 20f) {
                        scrollDirection = ScrollDirection.Horizontal;
                    }
                }
                if (scrollDirection != null && scrollDirection == ScrollDirection.Vertical) {
                    View view = null;
                    // WebView、ListView上でスクロールダウンした時は SWIPE をONにするため
                    ViewGroup viewGroup = (ViewGroup) findViewById(R.id.content);
                    viewGroup = (ViewGroup) viewGroup.getChildAt(0);
                    if (viewGroup != null && viewGroup.getChildCount() > 0) {
                        viewGroup = (ViewGroup) viewGroup.getChildAt(0);
                        if (viewGroup.getChildCount() > 0) {
                            view = findScrollableChild(viewGroup);
                            if (view == null) {
                                if (viewGroup.getChildAt(0) instanceof ViewGroup) {
                                    view = findScrollableChild((ViewGroup) viewGroup.getChildAt(0));
                                }
                            }
                        }
                    }

                    // Intercepts only when a scrollable child was found, that child cannot scroll
                    // further up, and this event lies lower than the previous one. With no
                    // scrollable child, a vertical drag is never intercepted here.
                    intercept = view != null
                            && !view.canScrollVertically(-1)
                            && ev.getY() > lastTouchY;
                }
                break;
        }
        // Updated for every action, so the next move is compared against it.
        lastTouchY = ev.getY();
        ev.getX();

        return intercept;
    }

    /**
     * Checks direct children only, in order, and returns the first one that is one of the listed
     * scrolling types, or null if there is none.
     */
    public final View findScrollableChild(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);

            if (child instanceof RecyclerView
                    || child instanceof ListView
                    || child instanceof ScrollView
                    || child instanceof NestedScrollView
                    || child instanceof WebView) {
                return child;
            }
        }
        return null;
    }

    public enum ScrollDirection {
        None,
        Horizontal,
        Vertical
    }

    public class CloseAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Casts the view's context to Activity, then finishes the screen and replaces the exit
            // animation with a fade-out.
            Activity activity = (Activity) getContext();
            activity.finish();
            activity.overridePendingTransition(0, android.R.anim.fade_out);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

}
