package app;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import net.velnebex.passport.android.MainActivity;

/**
 * Registers the FCM token with the main screen's Pinpoint manager once the token task succeeds.
 */
public class FcmTokenListener implements OnCompleteListener<String> {
    public final MainActivity activity;

    public FcmTokenListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<String> task) {
        if (!task.isSuccessful()) {
            return;
        }

        String token = task.getResult();
        activity.pinpointManager.getNotificationClient().registerDeviceToken(token);
    }
}
