/*
 * Swaps the search view's separator-line background as it gains or loses focus, and notifies the
 * search fragment in each direction. On focus it calls a static helper, and on blur it calls an
 * instance method.
 */
package search.listeners;

import android.view.View;

import androidx.appcompat.widget.SearchView;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.fragment.search.SearchFragment;

public class SearchFocusChangeListener implements View.OnFocusChangeListener {
    public final SearchFragment fragment;
    public final SearchView searchView;

    public SearchFocusChangeListener(SearchFragment fragment, SearchView searchView) {
        this.fragment = fragment;
        this.searchView = searchView;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            SearchFragment.onSearchViewFocused(fragment);
            // In both branches the fragment hook runs before the background is changed.
            searchView.setBackgroundResource(R.drawable.search_view_separator_line_on_focused);
        } else {
            fragment.onSearchViewUnfocused();
            searchView.setBackgroundResource(R.drawable.search_view_separator_line);
        }
    }
}
