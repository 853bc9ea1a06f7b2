/*
 * Ends the restore dialog's flow on every outcome of a request. Success, error code and failure
 * each pass the held fragment to the same static finishRestore, and no response data is read.
 */
package app.restore;

import app.api.ResponseCallback;

import net.velnebex.passport.android.dialog.RestoreOnlyDialogFragment;

import org.json.JSONObject;

/**
 * Finishes the restore once the device token update has completed, whatever its result.
 */
public class DismissRestoreCallback implements ResponseCallback {

  /**
   * Set once at construction and used by all three callbacks.
   */
  public final RestoreOnlyDialogFragment fragment;

  public DismissRestoreCallback(RestoreOnlyDialogFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onSuccess(JSONObject response) {
    RestoreOnlyDialogFragment.finishRestore(this.fragment);
  }

  @Override
  public void onError(int errorCode) {
    RestoreOnlyDialogFragment.finishRestore(this.fragment);
  }

  @Override
  public void onFailure(String errorMessage) {
    RestoreOnlyDialogFragment.finishRestore(this.fragment);
  }

}
