/*
 * Response callback that treats success, error and failure alike, passing its fragment and finish
 * listener to MujiBaseFragment.loadWithProgress in every case; the response JSON, error code and
 * message are not read.
 */
package app.ui.common;

import app.api.AccountApi;
import app.api.ResponseCallback;

import net.velnebex.passport.android.fragment.common.MujiBaseFragment;

import org.json.JSONObject;

public class FragmentFinishCallback implements ResponseCallback {
    public final AccountApi.FinishListener finishListener;
    public final MujiBaseFragment fragment;

    public FragmentFinishCallback(MujiBaseFragment f, AccountApi.FinishListener l) {
        fragment = f;
        finishListener = l;
    }

    @Override
    public void onSuccess(JSONObject json) {
        MujiBaseFragment.loadWithProgress(fragment, finishListener);
    }

    @Override
    public void onError(int errorCode) {
        MujiBaseFragment.loadWithProgress(fragment, finishListener);
    }

    @Override
    public void onFailure(String errorMessage) {
        MujiBaseFragment.loadWithProgress(fragment, finishListener);
    }
}
