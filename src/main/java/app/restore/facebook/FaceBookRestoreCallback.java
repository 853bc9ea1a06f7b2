/*
 * Relays a Facebook restore response to FaceBookRestoreFragment.RestoreCallback.clearAppData,
 * passing on the owner and finish listener it was built with. The response body, message and error
 * code are all ignored, so the next step runs the same whatever the server answered. Neither field
 * is used here except as arguments to that static call.
 */
package app.restore.facebook;

import app.api.AccountApi;
import app.api.ResponseCallback;

import net.velnebex.passport.android.view.fragment.facebook.FaceBookRestoreFragment;

import org.json.JSONObject;

// Every outcome continues with the same cleanup step.
public class FaceBookRestoreCallback implements ResponseCallback {

    public final FaceBookRestoreFragment.RestoreCallback owner;
    public final AccountApi.FinishListener callback;

    public FaceBookRestoreCallback(FaceBookRestoreFragment.RestoreCallback owner, AccountApi.FinishListener callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onSuccess(JSONObject obj) {
        FaceBookRestoreFragment.RestoreCallback.clearAppData(owner, callback);
    }

    @Override
    public void onFailure(String message) {
        FaceBookRestoreFragment.RestoreCallback.clearAppData(owner, callback);
    }

    @Override
    public void onError(int code) {
        FaceBookRestoreFragment.RestoreCallback.clearAppData(owner, callback);
    }
}
