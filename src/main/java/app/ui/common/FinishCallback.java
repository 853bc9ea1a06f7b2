/*
 * Response callback that ignores the outcome and the response body: success, an error code or a
 * failure message each call the listener's onFinish once.
 */
package app.ui.common;

import app.api.AccountApi;
import app.api.ResponseCallback;

import net.velnebex.passport.android.fragment.common.MujiBaseFragment;

import org.json.JSONObject;

public class FinishCallback implements ResponseCallback {
    public final AccountApi.FinishListener finishListener;

    public FinishCallback(MujiBaseFragment fragment, AccountApi.FinishListener listener) {
        finishListener = listener;
    }

    @Override
    public void onSuccess(JSONObject json) {
        finishListener.onFinish();
    }

    @Override
    public void onError(int errorCode) {
        finishListener.onFinish();
    }

    @Override
    public void onFailure(String errorMessage) {
        finishListener.onFinish();
    }
}
