/*
 * Handles the response to a restore-by-key request for a RestoreIDFragment. On success it stores
 * the returned barcode number and auth key in default shared preferences, clears the session cache
 * and cached check-in, general-list and auto-login entries, syncs the visitor ID, then passes the
 * response to finishRestore and shows a success dialog when that finishes. Errors pick a title and
 * message by code and show them in a dialog; failures report through showNetworkError. Each
 * handler does nothing when the fragment has no activity.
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
import net.velnebex.passport.android.fragment.other.RestoreIDFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class RestoreIdKeyCallback implements ResponseCallback {
	public final RestoreIDFragment fragment;
	public final AccountApi session;

	public RestoreIdKeyCallback(RestoreIDFragment f, AccountApi s) {
		fragment = f;
		session = s;
	}

	@Override
	public void onSuccess(JSONObject response) {
		// Without an activity there is no context for preferences or dialogs, so the response is
		// ignored.
		if (fragment.getActivity() == null) return;
		try {
			// A missing barcodeNo or app_auth_key throws before any cache is cleared; barcodeNo is
			// committed first, so a response lacking only app_auth_key still leaves the new
			// barcode stored.
			String restoredBarcodeNo = response.getString("barcodeNo");
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
			SharedPreferences.Editor sharedPreferenceEditor = sharedPreferences.edit();
			sharedPreferenceEditor.putString("barcodeNo", restoredBarcodeNo);
			sharedPreferenceEditor.commit();

			String restoredAuthKey = response.getString("app_auth_key");
			SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
			SharedPreferences.Editor editor = defaultSharedPreferences.edit();
			editor.putString("app_auth_key", restoredAuthKey);
			editor.commit();

			// Runs only once both values were parsed and committed.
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

			// Clear the auto login cache
			SharedPreferences autoLoginSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MujiApplication.appContext);
			SharedPreferences.Editor autoLoginSharedPreferencesEditor = autoLoginSharedPreferences.edit();
			// A null value removes the key from the application-wide default preferences.
			autoLoginSharedPreferencesEditor.putString("last_date_auto_login", null);
			autoLoginSharedPreferencesEditor.commit();

			final IdentityTracker identityTracker = new IdentityTracker(fragment.getContext());
			String id = PreferenceManager.getDefaultSharedPreferences(fragment.getContext()).getString("barcodeNo", "");
			// Falls back to an empty string when no barcode is stored.
			identityTracker.syncVisitorId(id != null && !id.equals("") ? id : "");
			// The full response goes to finishRestore; progress stays on until its listener runs.
			RestoreIDFragment.finishRestore(fragment, response, new AccountApi.FinishListener() {
				@Override
				public void onFinish() {
					AlertDialogFragment.createWithMessage(fragment, 2, fragment.getString(R.string.restore_success)).showDialog(fragment.getFragmentManager());
					RestoreIDFragment.toggleProgress(fragment, false);
				}
			});
		} catch (JSONException e) {
			// Parse failures report through showLoginError and turn progress off with
			// showProgress.
			RestoreIDFragment.showLoginError(fragment, fragment.getString(R.string.restore_error), fragment.getString(R.string.restore_error_description));
			fragment.showProgress(false);
		}
	}

	@Override
	public void onError(int errorCode) {
		if (fragment.getActivity() == null) return;

		// Default error message
		String title = fragment.getString(R.string.restore_error);
		String message = fragment.getString(R.string.restore_error_description);

		switch (errorCode) {
			case 201:
			case 202:
			case 203:
				// Unlike the ID restore callback, codes 201 to 203 never retry here; they always
				// get the linked-account error text.
				title = fragment.getString(R.string.restore_failed_line_account_error);
				message = fragment.getString(R.string.restore_failed_line_account_error_description);
				break;

			case 205:
				title = fragment.getString(R.string.restore_relation_line_account_error);
				message = fragment.getString(R.string.restore_relation_line_account_error_description);
				break;
		}
		// Every error code reaches this dialog; codes other than 201 to 203 and 205 show the
		// default restore error.
		AlertDialogFragment.createWithTitle(fragment, 3, title, message).showDialog(fragment.getFragmentManager());

		RestoreIDFragment.toggleProgress(fragment, false);
	}

	@Override
	public void onFailure(String errorMessage) {
		if (fragment.getActivity() == null) return;
		// The failure message is not shown; the fixed restore error text goes to showNetworkError.
		RestoreIDFragment.showNetworkError(fragment, fragment.getString(R.string.restore_error), fragment.getString(R.string.restore_error_description));
		fragment.showProgress(false);
	}
}
