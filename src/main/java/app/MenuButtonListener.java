/*
 * Opens the main screen's side drawer when the header menu button is tapped, using the activity's
 * drawerLayout.
 */
package app;

import android.view.Gravity;
import android.view.View;

import net.velnebex.passport.android.MainActivity;

/**
 * Header menu button: opens the side menu drawer.
 */
public class MenuButtonListener implements View.OnClickListener {
    public final MainActivity activity;

    public MenuButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // DrawerLayout's openDrawer throws when the layout has no drawer at the left edge.
        activity.drawerLayout.openDrawer(Gravity.LEFT);
    }
}
