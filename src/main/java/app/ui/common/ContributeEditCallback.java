/*
 * Response callback for a contribute-edit request on a ShareFragment: success finishes the host
 * activity with RESULT_OK, while an error or failure ends the loading state and shows an alert.
 */
package app.ui.common;

import android.app.Activity;

import app.api.ResponseCallback;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.ShareFragment;

import org.json.JSONObject;

public class ContributeEditCallback implements ResponseCallback {
    public final ShareFragment fragment;

    public ContributeEditCallback(ShareFragment f) {
        fragment = f;
    }

    @Override
    public void onSuccess(JSONObject json) {
        // Skipped when the fragment is detached, since there is then no activity to finish.
        if (null != fragment.getActivity()) {
            fragment.getActivity().setResult(Activity.RESULT_OK);
            fragment.getActivity().finish();
        }
    }

    @Override
    public void onError(int errorCode) {
        // Every error code gets the same fixed message text.
        ShareFragment.setLoadingState(fragment, false);
        fragment.showAlert(fragment.getString(R.string.mymuji_contribute_edit_error));
    }

    @Override
    public void onFailure(String errorMessage) {
        ShareFragment.setLoadingState(fragment, false);
        fragment.showAlert(errorMessage);
    }
}
