/*
 * Response callback for a news share request on a ShareFragment: success finishes the host
 * activity with RESULT_OK, while an error or failure ends the loading state and shows an alert.
 */
package app.ui.common;

import android.app.Activity;

import app.api.ResponseCallback;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.ShareFragment;

import org.json.JSONObject;

public class NewsShareCallback implements ResponseCallback {
    public final ShareFragment fragment;

    public NewsShareCallback(ShareFragment f) {
        fragment = f;
    }

    @Override
    public void onSuccess(JSONObject json) {
        // A detached fragment has no activity, so success then does nothing.
        if (null != fragment.getActivity()) {
            fragment.getActivity().setResult(Activity.RESULT_OK);
            fragment.getActivity().finish();
        }
    }

    @Override
    public void onError(int errorCode) {
        // Every error code gets the same fixed share-error text, while a failure shows the message
        // it was given.
        ShareFragment.setLoadingState(fragment, false);
        fragment.showAlert(fragment.getString(R.string.news_share_error));
    }

    @Override
    public void onFailure(String errorMessage) {
        ShareFragment.setLoadingState(fragment, false);
        fragment.showAlert(errorMessage);
    }
}
