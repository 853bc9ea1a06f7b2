package app.api;

import android.content.Context;

/**
 * Stores its context again as ownContext. NewsDetailListener declares no methods.
 */
public class ListenerApi extends ApiClient {
    public Context ownContext;

    public interface NewsDetailListener {
    }

    public ListenerApi(Context context) {
        super(context);
        this.ownContext = context;
    }
}
