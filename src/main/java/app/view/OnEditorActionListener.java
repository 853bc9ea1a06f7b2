/*
 * Editor-action hook for a SearchInputView. It forwards the view's current text to the view's
 * listener, when one is set.
 */
package app.view;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import net.velnebex.passport.android.view.SearchInputView;

/**
 * The keyboard's search action (or Enter) submits the search input's text.
 */
public class OnEditorActionListener implements TextView.OnEditorActionListener {
    public final SearchInputView view;

    public OnEditorActionListener(SearchInputView view) {
        this.view = view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The event is null for plain IME actions, so it is checked first. Only the key-down
        // counts, so one Enter press submits once.
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            if (view.listener != null) {
                view.listener.onSubmit(view.getText());
            }
            // Returns true even when no listener is set, so the action is consumed either way.
            return true;
        }
        return false;
    }
}
