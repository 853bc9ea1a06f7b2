/*
 * Finishes a Facebook restore: onSuccess hides the progress bar of the owner's fragment and then
 * calls onFinish. Both failure paths reuse onSuccess with a null body, which it ignores. The
 * owner's fragment and its progress bar must still be set when any of the three callbacks arrives.
 */
package app.restore.facebook;

import android.view.View;

import app.api.AccountApi;
import app.api.ResponseCallback;

import net.velnebex.passport.android.view.fragment.facebook.FaceBookRestoreFragment;

import org.json.JSONObject;

public class FaceBookRestoreFinishCallback implements ResponseCallback {

    public final FaceBookRestoreFragment.RestoreCallback owner;
    public final AccountApi.FinishListener callback;

    public FaceBookRestoreFinishCallback(FaceBookRestoreFragment.RestoreCallback owner, AccountApi.FinishListener callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onSuccess(JSONObject obj) {
        owner.fragment.progressBar.setVisibility(View.GONE);
        callback.onFinish();
    }

    // Failures finish the same way as a success.
    @Override
    public void onFailure(String message) {
        onSuccess(null);
    }

    @Override
    public void onError(int code) {
        onSuccess(null);
    }
}
