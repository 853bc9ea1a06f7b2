package app.ui.common;

import android.view.View;

import b.y.w;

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
        // Calls w.Q first, then opens the stored url through the fragment.
        w.Q();
        SideMenuFragment.openWebPage(fragment, url);
    }
}
