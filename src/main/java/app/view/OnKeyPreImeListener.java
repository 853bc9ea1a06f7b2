/*
 * Turns a released back key seen by the custom edit text into onCancel on the search view's
 * listener. Any other key, or the back key going down, changes nothing.
 */
package app.view;

import android.view.KeyEvent;

import net.velnebex.passport.android.view.SearchInputView;
import net.velnebex.passport.android.view.viewutil.CustomEditText;

/**
 * Back key released while the keyboard is shown: the search input is cancelled.
 */
public class OnKeyPreImeListener implements CustomEditText.OnKeyPreImeListener {
    public final SearchInputView view;

    public OnKeyPreImeListener(SearchInputView view) {
        this.view = view;
    }

    @Override
    public void onKeyPreIme(int keyCode, KeyEvent event) {
        // Only ACTION_UP counts, so one back press cancels once and not twice; with no listener
        // set, the press is dropped.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && view.listener != null) {
            view.listener.onCancel();
        }
    }
}
