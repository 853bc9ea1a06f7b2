/*
 * A horizontal, non-reversed LinearLayoutManager that reports it can never scroll vertically.
 */
package net.velnebex.passport.android.view.viewutil;

import androidx.recyclerview.widget.LinearLayoutManager;

public class CustomLinearLayoutManager extends LinearLayoutManager {

    protected CustomLinearLayoutManager () {
        super(null, LinearLayoutManager.HORIZONTAL, false);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
