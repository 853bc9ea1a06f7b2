/*
 * Click listener that hands its fixed URL and fragment to SideMenuFragment.openWebPage whenever
 * its view is clicked.
 */
package app.ui.common;

import android.view.View;

import net.velnebex.passport.android.fragment.common.SideMenuFragment;

public class SideMenuUrlListener implements View.OnClickListener {
    public final SideMenuFragment fragment;
    public final String url;

    public SideMenuUrlListener(SideMenuFragment f, String u) {
        fragment = f;
        url = u;
    }

    @Override
    public void onClick(View v) {
        SideMenuFragment.openWebPage(fragment, url);
    }
}
