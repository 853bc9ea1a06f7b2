/*
 * On any touch on the attached view, removes focus from the fragment's search view. It returns
 * false, so the touch still reaches the view's normal handling.
 */
package search.listeners;

import android.view.MotionEvent;
import android.view.View;

import net.velnebex.passport.android.view.fragment.search.SearchFragment;

public class SearchTouchListener implements View.OnTouchListener {
    public final SearchFragment fragment;

    public SearchTouchListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        fragment.searchView.clearFocus();
        return false;
    }
}
