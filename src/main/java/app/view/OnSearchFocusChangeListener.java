package app.view;

import android.view.View;

import net.velnebex.passport.android.view.SearchInputView;

/**
 * Focus on the search input switches it to typing mode, losing it back to idle.
 */
public class OnSearchFocusChangeListener implements View.OnFocusChangeListener {
    public final SearchInputView view;

    public OnSearchFocusChangeListener(SearchInputView view) {
        this.view = view;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        view.setInputMode(hasFocus);
        if (view.listener != null) {
            view.listener.onFocusChanged(hasFocus);
        }
    }
}
