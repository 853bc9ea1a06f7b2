package app.restore.google;

import app.api.AccountApi;
import app.api.ResponseCallback;

import net.velnebex.passport.android.view.fragment.google.GoogleRestoreFragment;

import org.json.JSONObject;

// Every outcome continues with the same cleanup step.
public class GoogleRestoreCallback implements ResponseCallback {

    /**
     * Both fields are only handed on to reloadAccount. This class never calls them itself.
     */
    public final GoogleRestoreFragment.GoogleRestoreCallback owner;
    public final AccountApi.FinishListener callback;

    public GoogleRestoreCallback(GoogleRestoreFragment.GoogleRestoreCallback owner, AccountApi.FinishListener callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onSuccess(JSONObject obj) {
        // The response body is not read, so a success with a null object follows the same path.
        owner.reloadAccount(callback);
    }

    @Override
    public void onFailure(String message) {
        // The message and code are dropped. Past this point a failed request looks the same as a
        // successful one.
        owner.reloadAccount(callback);
    }

    @Override
    public void onError(int code) {
        owner.reloadAccount(callback);
    }
}
