/*
 * Sends the search input's full text, as a String, to the view's listener after each edit; the two
 * earlier TextWatcher callbacks do nothing.
 */
package app.view;

import android.text.Editable;
import android.text.TextWatcher;

import net.velnebex.passport.android.view.SearchInputView;

/**
 * Hands every change of the search input's text to its listener.
 */
public class SearchTextWatcher implements TextWatcher {
    public final SearchInputView view;

    public SearchTextWatcher(SearchInputView view) {
        this.view = view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The listener is read at every change, so one set later gets the edits that follow; while
        // it is null, edits are lost.
        if (view.listener != null) {
            view.listener.onSearchTextChanged(s.toString());
        }
    }
}
