package app.pinpoint;

import android.content.Context;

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

}
