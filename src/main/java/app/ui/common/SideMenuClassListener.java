/*
 * Click listener that opens the given activity class through SideMenuFragment.startModal with the
 * stored fragment; the clicked view is not used.
 */
package app.ui.common;

import android.view.View;

import net.velnebex.passport.android.fragment.common.SideMenuFragment;

public class SideMenuClassListener implements View.OnClickListener {
    public final SideMenuFragment fragment;
    public final Class activityClass;

    public SideMenuClassListener(SideMenuFragment f, Class cls) {
        fragment = f;
        activityClass = cls;
    }

    @Override
    public void onClick(View v) {
        SideMenuFragment.startModal(fragment, activityClass);
    }
}
