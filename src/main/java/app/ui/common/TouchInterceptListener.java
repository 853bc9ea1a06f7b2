/*
 * Touch listener that stops the parent group from intercepting touches while a press or drag is
 * under way on the view, and lets it intercept again on release.
 */
package app.ui.common;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.velnebex.passport.android.fragment.common.MapBaseFragment;

public class TouchInterceptListener implements View.OnTouchListener {
    public final ViewGroup parentGroup;

    public TouchInterceptListener(MapBaseFragment fragment, ViewGroup parent) {
        parentGroup = parent;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Returning false leaves down and move events to the view's own touch handling
                // while the parent no longer intercepts them.
                parentGroup.requestDisallowInterceptTouchEvent(true);
                return false;

            case MotionEvent.ACTION_UP:
                // The up event is consumed here, so the view's own handler does not receive it.
                parentGroup.requestDisallowInterceptTouchEvent(false);
                return true;

            // Other actions, such as cancel, are consumed without re-enabling interception.
            default:
                return true;
        }
    }
}
