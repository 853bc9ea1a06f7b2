/*
 * Entry point for notification taps that decides how to reach the app. If this is the task's only
 * activity and there is no intent, or it was reopened from recents, it starts SplashActivity and
 * finishes. Otherwise it runs a version check and passes this activity and the task info to the
 * listener. routeTask takes that same pair, opens MainActivity or brings the task's root back with
 * the "target" extra, and then finishes.
 */
package net.velnebex.passport.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.NotificationVersionCheckListener;
import app.api.VersionCheckApi;

public class NotificationActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // The first entry of getRunningTasks(1) is the task this activity is running in.
        final ActivityManager.RunningTaskInfo task = am.getRunningTasks(1).get(0);
        if (task.numActivities == 1 && (getIntent() == null || (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)) {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
        } else {
            new VersionCheckApi(getApplicationContext(), new NotificationVersionCheckListener(this, task)).fetchPage();
        }
    }

    // Opens MainActivity when this is the task's only activity, otherwise brings the task's root back
    public static void routeTask(NotificationActivity context, ActivityManager.RunningTaskInfo task) {
        if (task.numActivities == 1) {
            // A launch from recents opens nothing here. The activity just finishes.
            if (context.getIntent() != null && (context.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                Intent intent = new Intent(context, MainActivity.class);
                if (context.getIntent().hasExtra("target")) {
                    intent.putExtra("target", context.getIntent().getStringExtra("target"));
                }
                context.startActivity(intent);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setComponent(task.baseActivity);
            // CLEAR_TOP removes every activity above the root activity, so the root comes to the
            // front with the new "target".
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (context.getIntent().hasExtra("target")) {
                intent.putExtra("target", context.getIntent().getStringExtra("target"));
            }
            context.startActivity(intent);
        }

        // Finishes on every path, so this activity never stays in the back stack.
        context.finish();
    }

}
