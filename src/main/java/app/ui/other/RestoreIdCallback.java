/*
 * Handles the response to an ID restore request for a RestoreIDFragment. On success it reloads the
 * fragment's content, stores the returned barcode number and auth value in default shared
 * preferences, clears the session cache and cached check-in, general-list and auto-login entries,
 * syncs the visitor ID, then calls registerGcm and shows a success dialog once that finishes.
 * Error codes 201 to 203 retry through the linked ID when one was supplied; other errors and
 * failures show an error dialog and turn progress off. Each handler returns at once if the
 * fragment has no activity.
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

public class RestoreIdCallback implements ResponseCallback {
	public final RestoreIDFragment fragment;

	public final AccountApi session;
	/**
	 * Null when no linked ID is known; onError then shows the linked-account error text instead of
	 * retrying.
	 */
	public final String linkedId;

	public RestoreIdCallback(RestoreIDFragment f, AccountApi s, String id) {
		fragment = f;
		session = s;
		linkedId = id;
	}
	@Override
	public void onSuccess(JSONObject response) {
		// A detached fragment has no activity for preferences or dialogs, so the response is
		// dropped without touching stored state.
		if (fragment.getActivity() == null) return;
		try {
			// Content is reloaded before the response is parsed, so this happens even when a
			// missing key later leads to the error dialog.
			RestoreIDFragment.reloadContent(fragment);

			// getString throws JSONException when the key is absent; the barcode is committed
			// before the auth value is read, so a response lacking only app_auth_salt still leaves
			// the new barcode stored.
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

			// Reached only after both values were parsed and committed; a parse failure skips all
			// cache clearing.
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
			// Putting null removes the key, like the remove calls above.
			autoLoginSharedPreferencesEditor.putString("last_date_auto_login", null);
			autoLoginSharedPreferencesEditor.commit();

			final IdentityTracker identityTracker = new IdentityTracker(fragment.getContext());
			String id = PreferenceManager.getDefaultSharedPreferences(fragment.getContext()).getString("barcodeNo", "");
			// Reads back the barcode just committed; a null stored value becomes an empty string.
			identityTracker.syncVisitorId(id != null && !id.equals("") ? id : "");
			// The success dialog and progress reset wait until registerGcm calls onFinish; until
			// then progress stays on.
			fragment.registerGcm(new AccountApi.FinishListener() {
				@Override
				public void onFinish() {
					AlertDialogFragment.createWithMessage(fragment, 1, fragment.getString(R.string.restore_success)).showDialog(fragment.getFragmentManager());
					RestoreIDFragment.toggleProgress(fragment, false);
				}
			});
		} catch (JSONException e) {

			// Parse failures report through showErrorDialog and showProgress, not the
			// toggleProgress path used by the other outcomes.
			RestoreIDFragment.showErrorDialog(fragment, fragment.getString(R.string.restore_error), fragment.getString(R.string.restore_error_description));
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
			// With a linked ID the request is retried through restoreWithLine and this callback
			// shows nothing and leaves progress as it is; without one, codes 201 to 203 get the
			// linked-account error text.
			if (linkedId != null) {
				RestoreIDFragment.restoreWithLine(fragment, session, linkedId);
				return;
			}
				title = fragment.getString(R.string.restore_failed_line_account_error);
				message = fragment.getString(R.string.restore_failed_line_account_error_description);
				break;

			case 205:
				title = fragment.getString(R.string.restore_relation_line_account_error);
				message = fragment.getString(R.string.restore_relation_line_account_error_description);
				break;
		}
		// Reached for every code except a retried 201 to 203; codes outside the listed cases keep
		// the default restore error title and message.
		AlertDialogFragment.createWithTitle(fragment, 3, title, message).showDialog(fragment.getFragmentManager());

		RestoreIDFragment.toggleProgress(fragment, false);
	}

	@Override
	public void onFailure(String errorMessage) {
		if (fragment.getActivity() == null) return;
		// The failure message is not shown; the fixed restore error text goes to
		// showRestoreErrorDialog.
		RestoreIDFragment.showRestoreErrorDialog(fragment, fragment.getString(R.string.restore_error), fragment.getString(R.string.restore_error_description));
		fragment.showProgress(false);
	}
}
