package app;

import app.api.VersionCheckApi;

import net.velnebex.passport.android.MainActivity;

/**
 * Version check when the app comes to the foreground: an update required shows the version-up
 * dialog.
 */
public class VersionCheckCallback implements VersionCheckApi.VersionCheckListener {
    public final MainActivity activity;

    public VersionCheckCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUpToDate() {
    }

    @Override
    public void onUpdateRequired() {
        activity.showVersionUpDialog();
    }
}
