package app.api;

import android.content.Context;

/**
 * Stores its context again as ownContext.
 */
public class ContextRequestApi extends ApiClient {
    public Context ownContext;

    public ContextRequestApi(Context context) {
        super(context);
        this.ownContext = context;
    }
}
