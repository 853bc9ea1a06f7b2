package app.delivery;

import app.api.ResponseCallback;

import org.json.JSONObject;

/**
 * Passes a favorite delete's reply on to the list's shared callback. On success it first runs
 * storePending, which puts this request's own item in the adapter's pending field, so another
 * delete confirmed meanwhile does not change which item this reply removes.
 */
public class DeleteReplyCallback implements ResponseCallback {
    public final ResponseCallback callback;
    public final Runnable storePending;

    public DeleteReplyCallback(ResponseCallback callback, Runnable storePending) {
        this.callback = callback;
        this.storePending = storePending;
    }

    @Override
    public void onSuccess(JSONObject json) {
        storePending.run();
        callback.onSuccess(json);
    }

    @Override
    public void onError(int errorCode) {
        callback.onError(errorCode);
    }

    @Override
    public void onFailure(String errorMessage) {
        callback.onFailure(errorMessage);
    }
}
