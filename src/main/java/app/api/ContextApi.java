/*
 * ApiClient that keeps the constructor's context a second time in ownContext.
 */
package app.api;

import android.content.Context;

public class ContextApi extends ApiClient {
    public Context ownContext;

    public ContextApi(Context context) {
        super(context);
        this.ownContext = context;
    }
}
