package app.api;

import android.content.Context;

/**
 * Stores its context again as context9. NewsDetailListener declares no methods.
 */
public class ListenerApi extends ApiClient {
    public Context context9;

    public interface NewsDetailListener {
    }

    public ListenerApi(Context context) {
        super(context);
        this.context9 = context;
    }
}
