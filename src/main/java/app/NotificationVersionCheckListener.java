package app;

import android.app.ActivityManager;

import app.api.VersionCheckApi;

import net.velnebex.passport.android.NotificationActivity;

/**
 * Version check of a notification tap: either way the tap is routed, and MainActivity shows the
 * version-up dialog when an update is required.
 */
public class NotificationVersionCheckListener implements VersionCheckApi.VersionCheckListener {
    public final NotificationActivity activity;
    public final ActivityManager.RunningTaskInfo task;

    public NotificationVersionCheckListener(NotificationActivity activity, ActivityManager.RunningTaskInfo task) {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public void onUpToDate() {
        NotificationActivity.routeTask(activity, task);
    }

    @Override
    public void onUpdateRequired() {
        NotificationActivity.routeTask(activity, task);
    }
}
