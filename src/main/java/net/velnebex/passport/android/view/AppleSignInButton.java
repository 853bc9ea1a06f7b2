/*
 * Sign-in button built as a ConstraintLayout that inflates its own layout and calls its stored
 * click listener itself when a touch is released inside its bounds. setOnClickListener only stores
 * the listener and does not enable the standard click handling, so child views keep receiving
 * touches normally.
 */
package net.velnebex.passport.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import net.velnebex.passport.android.fi.R;

public class AppleSignInButton extends ConstraintLayout {

    public OnClickListener clickListener;

    public AppleSignInButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(getContext()).inflate(R.layout.apple_sign_in_button, this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Compares the raw release point with the view's on-screen position and size, counting the
        // edges as inside. The listener runs in a posted Runnable, after this event has been
        // dispatched.
        if (ev.getAction() == MotionEvent.ACTION_UP && clickListener != null) {
            int[] location = new int[2];
            getLocationOnScreen(location);
            int x = location[0], y = location[1];
            if (ev.getRawX() >= x && ev.getRawX() <= x + getWidth()
                    && ev.getRawY() >= y && ev.getRawY() <= y + getHeight()) {
                // Run after event handling finished
                post(new Runnable() {
                    @Override
                    public void run() {
                        clickListener.onClick(AppleSignInButton.this);
                    }
                });
            }
        }
        // Every event is passed on unchanged, so the children still see the whole gesture.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setOnClickListener(@Nullable final OnClickListener l) {
        clickListener = l;
    }

}
