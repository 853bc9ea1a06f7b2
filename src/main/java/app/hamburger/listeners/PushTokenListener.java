/*
 * Completion listener for a push-token request: on success, the token is registered with the
 * notification client of the settings fragment's pinpointManager.
 */
package app.hamburger.listeners;

import app.util.TextBuilder;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import net.velnebex.passport.android.view.fragment.hamburger.AppSettingsFragment;

public class PushTokenListener implements OnCompleteListener<String> {
    public final AppSettingsFragment settingsFragment;

    @Override
    public void onComplete(Task<String> task) {
        // A failed or cancelled task is dropped silently, and this check must come first because
        // getResult() throws on such a task.
        if(!task.isSuccessful()) {
            return;
        }

        String token = task.getResult();
        settingsFragment.pinpointManager.getNotificationClient().registerDeviceToken(token);
    }

    public PushTokenListener(AppSettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }
}
