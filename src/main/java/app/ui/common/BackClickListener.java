/*
 * Click listener that forwards any click on its view to the stored fragment's onViewReady method,
 * whichever view was clicked.
 */
package app.ui.common;

import android.view.View;

import net.velnebex.passport.android.fragment.common.MujiBaseFragment;

public class BackClickListener implements View.OnClickListener {
    public final MujiBaseFragment fragment;

    public BackClickListener(MujiBaseFragment f) {
        fragment = f;
    }

    @Override
    public void onClick(View v) {
        fragment.onViewReady();
    }
}
