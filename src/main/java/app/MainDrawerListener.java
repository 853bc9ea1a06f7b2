/*
 * Receives the main screen drawer's slide, open, close and state-change events and does nothing
 * with any of them, since all four callbacks have empty bodies.
 */
package app;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import net.velnebex.passport.android.MainActivity;

/**
 * Side menu drawer of the main screen.
 */
public class MainDrawerListener implements DrawerLayout.DrawerListener {
    public final MainActivity activity;

    public MainDrawerListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * DrawerLayout calls this repeatedly while the drawer moves, with slideOffset from 0 when
     * closed to 1 when fully open.
     */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
