/*
 * Click listener that starts the given activity class through
 * SideMenuFragment.startModalForResult, passing the stored fragment and request code fixed at
 * construction.
 */
package app.ui.common;

import android.view.View;

import net.velnebex.passport.android.fragment.common.SideMenuFragment;

public class SideMenuRequestListener implements View.OnClickListener {
    public final SideMenuFragment fragment;
    public final Class activityClass;
    public final int requestCode;

    public SideMenuRequestListener(SideMenuFragment f, Class cls, int code) {
        fragment = f;
        activityClass = cls;
        requestCode = code;
    }

    @Override
    public void onClick(View v) {
        SideMenuFragment.startModalForResult(fragment, activityClass, requestCode);
    }
}
