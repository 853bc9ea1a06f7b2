/*
 * Gesture callbacks for SwipeContentView that drag its first child along one axis. While the
 * view's scrollDirectionOnScroll marker is null, onScroll only sets it to None. On the next call
 * the marker latches to horizontal if the content view decided Horizontal, and to vertical in
 * every other case. From then on each scroll moves the child by the scroll distance, clamped so
 * that it never goes above or to the left of its origin.
 */
package net.velnebex.passport.android.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    public final SwipeContentView contentView;

    public SwipeGestureListener(SwipeContentView contentView) {
        super();
        this.contentView = contentView;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (contentView.scrollDirectionOnScroll == null) {
            contentView.scrollDirectionOnScroll= SwipeContentView.ScrollDirection.None;
            return false;
        }

        if (contentView.scrollDirectionOnScroll == SwipeContentView.ScrollDirection.None) {
            if (contentView.scrollDirection == SwipeContentView.ScrollDirection.Horizontal) {
                contentView.scrollDirectionOnScroll = SwipeContentView.ScrollDirection.Horizontal;
            } else {
                contentView.scrollDirectionOnScroll = SwipeContentView.ScrollDirection.Vertical;
            }
        }

        if (contentView.scrollDirectionOnScroll == SwipeContentView.ScrollDirection.Vertical) {
            // distanceY is the previous position minus the current one, so subtracting it moves
            // the child with the finger. For example, a child at 50 with distanceY -10 moves to
            // 60, and any result below 0 is pinned at 0.
            float y = contentView.getChildAt(0).getY() - distanceY;
            if (y < 0f) {
                y = 0f;
            }
            contentView.getChildAt(0).setY(y);
        } else if (contentView.scrollDirectionOnScroll == SwipeContentView.ScrollDirection.Horizontal) {
            float x = contentView.getChildAt(0).getX() - distanceX;
            if (x < 0f) {
                x = 0f;
            }
            contentView.getChildAt(0).setX(x);
        }

        // Returns false in every branch, so the scroll is never reported as consumed.
        return false;
    }

}
