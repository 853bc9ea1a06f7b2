/*
 * Review-count callback bound to a ReviewListFragment; it stores the fragment and adds no methods
 * of its own.
 */
package app.hamburger.listeners;

import app.api.ReviewCountRequest;

import net.velnebex.passport.android.view.fragment.hamburger.ReviewListFragment;

public class ReviewListFragmentListener implements ReviewCountRequest.ReviewCountCallback {
    public final ReviewListFragment fragment;

    public ReviewListFragmentListener(ReviewListFragment reviewListFragment)
    {
        this.fragment = reviewListFragment;
    }
}
