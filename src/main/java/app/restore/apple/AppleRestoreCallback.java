package app.restore.apple;

import app.api.AccountApi;
import app.api.ResponseCallback;

import net.velnebex.passport.android.view.fragment.apple.AppleRestoreFragment;

import org.json.JSONObject;

// Every outcome continues with the same cleanup step.
public class AppleRestoreCallback implements ResponseCallback {

    /**
     * Both fields are only handed on to reloadAccount. This class never calls them itself.
     */
    public final AppleRestoreFragment.RestoreCallback owner;
    public final AccountApi.FinishListener callback;

    public AppleRestoreCallback(AppleRestoreFragment.RestoreCallback owner, AccountApi.FinishListener callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onSuccess(JSONObject obj) {
        // The response body is not read, so a success with a null object takes the same path.
        AppleRestoreFragment.RestoreCallback.reloadAccount(owner, callback);
    }

    @Override
    public void onFailure(String message) {
        // The message and code are dropped. Past this point a failed request looks the same as a
        // successful one.
        AppleRestoreFragment.RestoreCallback.reloadAccount(owner, callback);
    }

    @Override
    public void onError(int code) {
        AppleRestoreFragment.RestoreCallback.reloadAccount(owner, callback);
    }
}
