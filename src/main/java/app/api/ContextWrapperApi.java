package app.api;

import android.content.Context;

/**
 * Stores its context again as context11.
 */
public class ContextWrapperApi extends ApiClient {
    public Context context11;

    public ContextWrapperApi(Context context) {
        super(context);
        this.context11 = context;
    }
}
