package net.velnebex.passport.android.view.viewutil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;

public class CustomEditText extends TextInputEditText {

    /**
     * Sees every key event that reaches the field before the IME does.
     */
    public interface OnKeyPreImeListener {
        void onKeyPreIme(int keyCode, KeyEvent event);
    }

    public OnKeyPreImeListener onKeyPreImeListener;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyPreImeListener(OnKeyPreImeListener listener) {
        this.onKeyPreImeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (onKeyPreImeListener != null) {
            onKeyPreImeListener.onKeyPreIme(keyCode, event);
        }

        // back key released while the keyboard is open: move the focus to the parent.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            View parent = (View) getParent();
            // requestFocus has no effect on a view that cannot take focus, so the parent is made
            // focusable first.
            parent.setFocusable(true);
            parent.setFocusableInTouchMode(true);
            parent.requestFocus();
        }

        // The event is still passed on, so the default back handling runs as well.
        return super.onKeyPreIme(keyCode, event);
    }

}
