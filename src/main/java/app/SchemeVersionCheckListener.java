package app;

import app.api.VersionCheckApi;

import net.velnebex.passport.android.SchemeActivity;

/**
 * Version check of a deep link: either way the link is passed on, and MainActivity shows the
 * version-up dialog instead of handling it when an update is required.
 */
public class SchemeVersionCheckListener implements VersionCheckApi.VersionCheckListener {
    public final SchemeActivity activity;

    public SchemeVersionCheckListener(SchemeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUpToDate() {
        SchemeActivity.handleScheme(activity);
    }

    @Override
    public void onUpdateRequired() {
        SchemeActivity.handleScheme(activity);
    }
}
