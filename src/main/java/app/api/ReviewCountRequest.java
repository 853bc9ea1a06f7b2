/*
 * Keeps the Context for review count calls; the empty callback interface is the type that
 * ReviewCountListener casts.
 */
package app.api;

import android.content.Context;

public class ReviewCountRequest extends ContextRequest {
    public Context context;
    public ReviewCountRequest(Context context) {
        super(context);
        this.context = context;
    }
    public interface ReviewCountCallback {

    }
}
