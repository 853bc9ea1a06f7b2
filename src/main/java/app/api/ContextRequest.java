/*
 * ApiClient that also keeps its construction Context in the public ownContext field.
 */
package app.api;

import android.content.Context;

public class ContextRequest extends ApiClient {

    public Context ownContext;

    public ContextRequest(Context context) {
        super(context);
        ownContext = context;
    }
}
