package app.view;

import android.view.MotionEvent;
import android.view.View;

import net.velnebex.passport.android.view.SwipeContentView;

/**
 * Feeds the touches to the view's gesture detector, which drags the content. When the finger
 * lifts, content dragged past the close distance slides out and closes the screen; otherwise it
 * slides back.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    public final SwipeContentView view;

    public OnSwipeTouchListener(SwipeContentView view) {
        this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        view.gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            View content = view.getChildAt(0);
            float closeValue = SwipeContentView.closeValueOf(view);
            if (view.scrollDirectionOnScroll == SwipeContentView.ScrollDirection.Vertical
                    && content.getY() > closeValue) {
                content.animate().y(view.getHeight()).setListener(view.new CloseAnimatorListener()).start();
            } else if (view.scrollDirectionOnScroll == SwipeContentView.ScrollDirection.Horizontal
                    && content.getX() > closeValue) {
                content.animate().x(view.getWidth()).setListener(view.new CloseAnimatorListener()).start();
            } else {
                content.animate().x(0f).y(0f).setListener(null).start();
            }
            view.scrollDirectionOnScroll = null;
        }
        return true;
    }
}
