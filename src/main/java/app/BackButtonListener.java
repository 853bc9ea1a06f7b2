package app;

import android.view.View;

import net.velnebex.passport.android.MainActivity;

/**
 * Header back button of the main screen: the same as the back key.
 */
public class BackButtonListener implements View.OnClickListener {
    public final MainActivity activity;

    public BackButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
