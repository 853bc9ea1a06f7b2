package app.pinpoint;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.AppLevelOptOutProvider;

/**
 * Pinpoint {@link AppLevelOptOutProvider} that holds a context.
 */
public class ContextOptOutProvider implements AppLevelOptOutProvider {

    /**
     * Public and non-final, so the context can be read or replaced after construction.
     */
    public Context context;

    /**
     * <p>Constructs a ContextOptOutProvider.</p>
     *
     * @param context the context
     */
    public ContextOptOutProvider(Context context) {
        this.context = context;
    }


    /**
     * The app opts out of push when the user has turned its notifications off.
     */
    @Override
    public boolean isOptedOut() {
        return !NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
