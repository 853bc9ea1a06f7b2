package app.api;

import android.content.Context;

/**
 * Stores its context again as context10.
 */
public class ContextRequestApi extends ApiClient {
    public Context context10;

    public ContextRequestApi(Context context) {
        super(context);
        this.context10 = context;
    }
}
