package app.api;

import android.content.Context;

/**
 * Stores its context again as ownContext.
 */
public class ContextWrapperApi extends ApiClient {
    public Context ownContext;

    public ContextWrapperApi(Context context) {
        super(context);
        this.ownContext = context;
    }
}
