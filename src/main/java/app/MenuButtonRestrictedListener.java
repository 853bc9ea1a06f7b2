package app;

import android.view.View;

import net.velnebex.passport.android.MainActivity;

/**
 * Header menu button while an update is required: shows the version-up dialog instead of the
 * side menu.
 */
public class MenuButtonRestrictedListener implements View.OnClickListener {
    public final MainActivity activity;

    public MenuButtonRestrictedListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showVersionUpDialog();
    }
}
