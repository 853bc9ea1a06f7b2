/*
 * Handles the response to an SNS-based restore for a RestoreSNSFragment. On success it closes the
 * loading view, stores the returned barcode number and auth value, clears the auto-login date and
 * syncs the visitor ID, then clears the session cache and the check-in and general-list entries
 * and calls registerGcm, showing a success dialog when that finishes. A response missing either
 * key shows an error dialog instead. Errors map codes 201 to 203 to specific messages, and
 * failures show a generic one; every dialog here is non-cancelable. Each handler first returns if
 * the fragment has no activity.
 */
package app.ui.other;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.api.AccountApi;
import app.api.ResponseCallback;
import app.util.IdentityTracker;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.other.RestoreSNSFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class RestoreSnsCallback implements ResponseCallback {
	public final RestoreSNSFragment fragment;

	public final AccountApi session;

	public RestoreSnsCallback(RestoreSNSFragment f, AccountApi s) {
		fragment = f;
		session = s;
	}

	@Override
	public void onSuccess(JSONObject response) {
		if (fragment.getActivity() == null) return;
		// Loading is closed before parsing, so it is dismissed on both the success and the
		// parse-error path.
		RestoreSNSFragment.closeLoading(fragment);
		try {
			// A missing key skips the remaining stores and tracking, shows the error dialog and
			// returns.
			String restoredBarcodeNo = response.getString("barcodeNo");
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
			SharedPreferences.Editor sharedPreferenceEditor = sharedPreferences.edit();
			sharedPreferenceEditor.putString("barcodeNo", restoredBarcodeNo);
			sharedPreferenceEditor.commit();

			// The response's app_auth_salt value is written under the preference key app_auth_key.
			String restoredAuthKey = response.getString("app_auth_salt");
			SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
			SharedPreferences.Editor editor = defaultSharedPreferences.edit();
			editor.putString("app_auth_key", restoredAuthKey);
			editor.commit();

			// Clear the auto login cache
			SharedPreferences autoLoginSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MujiApplication.appContext);
			SharedPreferences.Editor autoLoginSharedPreferencesEditor = autoLoginSharedPreferences.edit();
			autoLoginSharedPreferencesEditor.putString("last_date_auto_login", null);
			autoLoginSharedPreferencesEditor.commit();

			final IdentityTracker identityTracker = new IdentityTracker(fragment.getContext());
			String id = PreferenceManager.getDefaultSharedPreferences(fragment.getContext()).getString("barcodeNo", "");
			// Reads back the barcode just committed; a null stored value becomes an empty string.
			identityTracker.syncVisitorId(id != null && !id.equals("") ? id : "");
		} catch (JSONException e) {
			AlertDialogFragment dialog = AlertDialogFragment.createWithTitle(fragment, 2, fragment.getString(R.string.restore_error), fragment.getString(R.string.restore_error_description));
			dialog.setCancelable(false);
			dialog.showDialog(fragment.getFragmentManager());
			// Returning here keeps the cache clearing and registerGcm below from running for a
			// malformed response.
			return;
		}
		// Reached only when both keys parsed, so the session cache and listed preference entries
		// are cleared after the new identity is stored.
		session.clearCache();

		// Clear the checkin cache
		SharedPreferences sharedPreferencesCheckin = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
		SharedPreferences.Editor editorCheckin = sharedPreferencesCheckin.edit();
		editorCheckin.remove("checkinShops");
		editorCheckin.commit();

		SharedPreferences sharedPreferencesGeneralList = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
		SharedPreferences.Editor editorGeneralList = sharedPreferencesGeneralList.edit();
		editorGeneralList.remove("last_date_get_general_list");
		editorGeneralList.commit();
		// No progress toggle follows; the success dialog is the only feedback once registerGcm
		// calls onFinish.
		fragment.registerGcm(new AccountApi.FinishListener() {
			@Override
			public void onFinish() {
				AlertDialogFragment dialog = AlertDialogFragment.createWithMessage(fragment, 1, fragment.getString(R.string.restore_success));
				// Non-cancelable, so back or an outside touch cannot dismiss it.
				dialog.setCancelable(false);
				dialog.showDialog(fragment.getFragmentManager());
			}
		});
	}

	@Override
	public void onError(int errorCode) {
		if (fragment.getActivity() == null) return;

		// Default error message
		String title = fragment.getString(R.string.restore_error);
		String message = fragment.getString(R.string.restore_error_description);

		// Codes other than 201, 202 and 203, including 205, keep the default restore error text.
		if (errorCode == 201) { /* 該当するIDがありません */
			title = fragment.getString(R.string.restore_failed_id_error);
			message = fragment.getString(R.string.restore_failed_id_error_description);
		} else if (errorCode == 202) { /* 無効なIDです */
			title = fragment.getString(R.string.restore_invalid_id_error);
			message = fragment.getString(R.string.restore_invalid_id_error_description);
		} else if (errorCode == 203) { /* 退会済みのIDです */
			title = fragment.getString(R.string.restore_resigned_id_error);
			message = fragment.getString(R.string.restore_resigned_id_error_description);
		}

		AlertDialogFragment dialog = AlertDialogFragment.createWithTitle(fragment, 2, title, message);
		dialog.setCancelable(false);
		dialog.showDialog(fragment.getFragmentManager());
	}

	@Override
	public void onFailure(String errorMessage) {
		if (fragment.getActivity() == null) return;
		// The failure message is not shown; the fixed restore error text is used, with dialog ID
		// -1 where the other dialogs here use 1 or 2.
		AlertDialogFragment dialog = AlertDialogFragment.createWithTitle(fragment, -1, fragment.getString(R.string.restore_error), fragment.getString(R.string.restore_error_description));
		dialog.setCancelable(false);
		dialog.showDialog(fragment.getFragmentManager());
	}
}
