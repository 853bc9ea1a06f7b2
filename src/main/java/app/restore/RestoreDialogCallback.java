/*
 * Handles the result of a restore request made from a RestoreOnlyDialogFragment. On success it
 * saves the returned barcode number and auth salt to default preferences, syncs an IdentityTracker
 * with the saved id and notifies the fragment's restore listener. It then sets "userGCM" and sends
 * a device token update, and DismissRestoreCallback finishes the restore after that update. On an
 * error code it stops loading, re-enables the restore button and shows an alert chosen by the
 * fragment's idType and the code. On failure it stops loading and shows a generic alert. Each
 * method does nothing once the fragment has no activity.
 */
package app.restore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.api.AccountApi;
import app.api.ResponseCallback;
import app.net.api.IdType;
import app.util.IdentityTracker;

import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.dialog.BaseDialogFragment;
import net.velnebex.passport.android.dialog.RestoreOnlyDialogFragment;
import net.velnebex.passport.android.fi.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RestoreDialogCallback implements ResponseCallback {

    public final RestoreOnlyDialogFragment fragment;

    public RestoreDialogCallback(RestoreOnlyDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(JSONObject response) {
        // A detached fragment has no activity, so no preferences are written and the listener is
        // not called.
        if (fragment.getActivity() == null) return;
        try {
            // save barcode
            String barcode = response.getString("barcodeNo");
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit();
            // commit writes synchronously, so the read-back below already sees the new barcode.
            e.putString("barcodeNo", barcode).commit();

            // 認証用のキーを保存
            String app_auth_salt = response.getString("app_auth_salt");
            SharedPreferences.Editor e2 = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit();
            // The salt from the response is stored under the key "app_auth_key".
            e2.putString("app_auth_key", app_auth_salt).commit();

            Context context = fragment.getContext();
            IdentityTracker tracker = new IdentityTracker(context);
            SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(fragment.getContext());
            // Reads back the key just written, so currentId is the barcode from this response.
            String currentId = spf.getString("barcodeNo", "");
            if (currentId == null || currentId.equals("")) {
                currentId = "";
            }
            tracker.syncVisitorId(currentId);

        } catch (JSONException e) {
            // A missing key ends in an unchecked exception. If only "app_auth_salt" is missing,
            // the barcode has already been committed.
            throw new RuntimeException(e);
        }

        // Reached only after both values are saved.
        fragment.restoreListener.onRestoreOnlyConfirmed();

        // デバイストークンを送信
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit();
        e.putBoolean("userGCM", true).commit();
        AccountApi a = new AccountApi(fragment.getActivity());
        // The restore finishes from DismissRestoreCallback whatever the token update returns.
        a.updateDeviceToken(true, new DismissRestoreCallback(fragment));
    }

    @Override
    public void onError(int errorCode) {
        if (fragment.getActivity() == null) return;
        RestoreOnlyDialogFragment.setLoading(this.fragment, false);
        // Re-enabled so the user can retry after the alert.
        this.fragment.restoreButton.setEnabled(true);
        BaseDialogFragment confirmationDialogFragment;

        // An idType other than these three shows no alert; loading only stops and the button is
        // re-enabled.
        if (this.fragment.idType.equals(IdType.BARCODE)) {
            String title = this.fragment.getString(R.string.restore_error);
            String message = this.fragment.getString(R.string.restore_error_description);
            // Code 202, for example, selects the invalid-id texts; any code other than 201 to 203
            // keeps the generic restore error set above.
            if (errorCode == 201) {
                title = this.fragment.getString(R.string.restore_failed_id_error);
                message = this.fragment.getString(R.string.restore_failed_id_error_description);
            } else if (errorCode == 202) {
                title = this.fragment.getString(R.string.restore_invalid_id_error);
                message = this.fragment.getString(R.string.restore_invalid_id_error_description);
            } else if (errorCode == 203) {
                title = this.fragment.getString(R.string.restore_resigned_id_error);
                message = this.fragment.getString(R.string.restore_resigned_id_error_description);
            }
            confirmationDialogFragment = AlertDialogFragment.createWithTitleAndMessage(title, message);
            // This branch shows its alert through the child fragment manager, while the mail and
            // card branches use getFragmentManager.
            confirmationDialogFragment.showDialog(this.fragment.getChildFragmentManager());
        } else if (this.fragment.idType.equals(IdType.MAIL)) {
            String title = this.fragment.getString(R.string.restore_failed_mail_error);
            String message = this.fragment.getString(R.string.restore_failed_mail_error_description);
            // Codes 201 to 203 keep the mail-failure texts set above. Code 205 shows a
            // message-only alert and returns, and any other code switches to the generic error.
            if (errorCode == 201) {
            } else if (errorCode == 202) {
            } else if (errorCode == 203) {
            } else if (errorCode == 205) {
                message = this.fragment.getString(R.string.restore_relation_mail_error);
                confirmationDialogFragment = AlertDialogFragment.createMessageOnly(message);
                confirmationDialogFragment.showDialog(this.fragment.getFragmentManager());
                return;
            } else {
                title = this.fragment.getString(R.string.restore_error);
                message = this.fragment.getString(R.string.restore_error_description);
            }
            confirmationDialogFragment = AlertDialogFragment.createWithTitleAndMessage(title, message);
            confirmationDialogFragment.showDialog(this.fragment.getFragmentManager());
        } else if (this.fragment.idType.equals(IdType.CARD)) {
            String title = this.fragment.getString(R.string.restore_failed_card_error);
            String message = this.fragment.getString(R.string.restore_failed_card_error_description);
            // Codes 201 and 202 keep the card-failure texts. Code 203 uses the card-failure string
            // for both title and message, 205 uses the relation texts, and other codes use the
            // generic error.
            if (errorCode == 201) {
            } else if (errorCode == 202) {
            } else if (errorCode == 203) {
                title = this.fragment.getString(R.string.restore_failed_card_error);
                message = this.fragment.getString(R.string.restore_failed_card_error);
            } else if (errorCode == 205) {
                title = this.fragment.getString(R.string.restore_relation_card_error);
                message = this.fragment.getString(R.string.restore_relation_card_error_description);
            } else {
                title = this.fragment.getString(R.string.restore_error);
                message = this.fragment.getString(R.string.restore_error_description);
            }
            confirmationDialogFragment = AlertDialogFragment.createWithTitleAndMessage(title, message);
            confirmationDialogFragment.showDialog(this.fragment.getFragmentManager());
        }
    }

    @Override
    public void onFailure(String errorMessage) {
        if (fragment.getActivity() == null) return;
        RestoreOnlyDialogFragment.setLoading(this.fragment, false);
        // errorMessage is not shown; the alert uses the same generic texts as an unknown error
        // code.
        String title = this.fragment.getString(R.string.restore_error);
        String message = this.fragment.getString(R.string.restore_error_description);
        BaseDialogFragment confirmationDialogFragment = AlertDialogFragment.createWithTitleAndMessage(title, message);
        confirmationDialogFragment.showDialog(this.fragment.getFragmentManager());
    }
}
