/*
 * Restores an existing app account from a Facebook login. The login gives a user ID, and the
 * Facebook session is logged out. A restore request is built from the stored barcode number, a
 * hashed auth key with its timestamp, and the Facebook IDs, then sent to the restore-account URL.
 * RestoreCallback turns error ids into dialogs. On success it wipes web data, saves the returned
 * barcode number and salt, clears cached and remembered data, and asks AccountApi to update the
 * device token. The finish listener then shows a success dialog, and button 1 returns
 * RESULT_ACCOUNT_RESTORED to the caller.
 */
package net.velnebex.passport.android.view.fragment.facebook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import app.api.AccountApi;
import app.api.ResponseCallback;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import app.net.api.IdType;
import app.image.CacheManager;
import app.image.RequestParams;
import app.util.IdentityTracker;
import app.restore.facebook.FaceBookRestoreCallback;
import app.restore.facebook.FaceBookRestoreFinishCallback;

import java.io.File;
import java.util.Arrays;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.fi.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceBookRestoreFragment extends Fragment implements AlertDialogFragment.OnButtonClickListener {

    /**
     * Created in onCreate, which runs before onViewCreated registers the login button with it.
     */
    public CallbackManager callbackManager;
    public ProgressBar progressBar;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final TextView titleTextView = (TextView) getActivity().findViewById(R.id.actionbar_main_title);
        titleTextView.setText(R.string.face_book_login_restore_title);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_face_book_login, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = (ProgressBar) view.findViewById(R.id.face_book_login_loading);
        final LoginButton loginButton = (LoginButton) view.findViewById(R.id.login_button);
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                progressBar.setVisibility(View.VISIBLE);
                final String appID = loginResult.getAccessToken().getUserId();
                // Only the Facebook user ID is kept, and the SDK session is logged out before the
                // restore request is sent.
                LoginManager.getInstance().logOut();
                final AccountApi accountApi = new AccountApi(getActivity());
                final RestoreCallback restoreCallback = new RestoreCallback();
                // The new instance is discarded; the lines below read the static
                // AuthParams.context and AuthParams.startTimestamp.
                new AuthParams(accountApi.context);
                final RequestParams requestParams = new RequestParams();
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AuthParams.context);
                String authSalt = "";
                final String savedBarcodeNo = preferences.getString("barcodeNo", "");
                String barcodeNo;
                // barcodeNo ends up as the stored value, or "" when the key is missing or empty.
                // The second read runs only when the first one found a value, so both reads give
                // the same string.
                if ((savedBarcodeNo == null || savedBarcodeNo.equals("") ? "" : savedBarcodeNo).isEmpty()
                        || (barcodeNo = PreferenceManager.getDefaultSharedPreferences(AuthParams.context)
                        .getString("barcodeNo", "")) == null || barcodeNo.equals("")) {
                    barcodeNo = "";
                }
                final String savedAuthKey = PreferenceManager.getDefaultSharedPreferences(AuthParams.context)
                        .getString("app_auth_key", "");
                // authSalt is the stored app_auth_key when that key is non-empty, otherwise the
                // first_salt resource. For example, a device with no saved key has the key absent,
                // so first_salt is hashed.
                if (!(savedAuthKey == null || savedAuthKey.equals("") ? "" : savedAuthKey).isEmpty()) {
                    final String authKey = PreferenceManager.getDefaultSharedPreferences(AuthParams.context)
                            .getString("app_auth_key", "");
                    if (authKey != null && !authKey.equals("")) {
                        authSalt = authKey;
                    }
                } else {
                    // no stored key yet, so the initial salt is used
                    authSalt = AuthParams.context.getString(R.string.first_salt);
                }
                // The hash and the app_timestamp parameter both come from the same startTimestamp
                // value, so the two parameters agree.
                final String hashedAuthKey = AuthParams.computeAuthKey(authSalt, AuthParams.startTimestamp);
                requestParams.params.put("barcodeNo", barcodeNo);
                requestParams.params.put("app_auth_key", hashedAuthKey);
                final String timestamp = String.valueOf(AuthParams.startTimestamp);
                requestParams.params.put("app_timestamp", timestamp);
                final String idType = IdType.FACE_BOOK.getIdType();
                requestParams.params.put("restoreType", idType);
                // restoreId is the Facebook user ID and restoreKey is the app's facebook_app_id
                // resource; restoreType marks the request as a Facebook restore.
                requestParams.params.put("restoreId", appID);
                final String restoreKey = AuthParams.context.getString(R.string.facebook_app_id);
                requestParams.params.put("restoreKey", restoreKey);
                accountApi.sendRequest(new ApiUrls(accountApi.context).getRestoreAccountUrl(), restoreCallback, requestParams, false);
            }

            @Override
            public void onCancel() {
                // when cancelled then do nothing
            }

            @Override
            public void onError(final FacebookException exception) {
                // A Facebook SDK error shows the generic restore-error dialog with tag 2.
                showAlertDialog(FaceBookRestoreFragment.this, getString(R.string.restore_error), getString(R.string.restore_error_description), 2);
            }
        });
        loginButton.setPermissions(Arrays.asList("email"));
        loginButton.setFragment(this);
    }

    @Override
    public void onButtonClicked(final int buttonId, final int identifier) {
        // Only button id 1 acts: it reports RESULT_ACCOUNT_RESTORED with an empty Intent and
        // closes the host activity. The success dialog is created with tag 1.
        if (buttonId == 1) {
            getActivity().setResult(MainActivity.RESULT_ACCOUNT_RESTORED, new Intent());
            getActivity().finish();
        }
    }

    /**
     * Callback for restoring.
     */
    public class RestoreCallback implements ResponseCallback {

        public final FaceBookRestoreFragment fragment = FaceBookRestoreFragment.this;

        @Override
        public void onError(final int errorId) {
            // The answer can arrive after the fragment has left its activity; returning early
            // skips getString and dialog calls on a detached fragment. The same guard opens
            // onFailure and onSuccess.
            if (getActivity() == null) return;
            String title = getString(R.string.restore_error);
            String message = getString(R.string.restore_error_description);
            // Known ids replace the default texts. 201 shows only the ID/PIN mismatch message with
            // no title; 202 and 203 show the invalid-ID and resigned-ID texts. Any other id keeps
            // the generic restore error.
            if (errorId == 201) {
                //ID/PIN不一致
                title = null;
                message = getString(R.string.restore_failed_id_pin_201_error);
            } else if (errorId == 202) {
                //無効ID
                title = getString(R.string.restore_invalid_id_error);
                message = getString(R.string.restore_invalid_id_error_description);
            } else if (errorId == 203) {
                //退会済みID
                title = getString(R.string.restore_resigned_id_error);
                message = getString(R.string.restore_resigned_id_error_description);
            }
            progressBar.setVisibility(View.GONE);
            showAlertDialog(FaceBookRestoreFragment.this, title, message, 2);
        }

        @Override
        public void onFailure(final String failureMessage) {
            if (getActivity() == null) return;
            progressBar.setVisibility(View.GONE);
            showAlertDialog(FaceBookRestoreFragment.this, getString(R.string.restore_error), getString(R.string.restore_error_description), 2);
        }

        @Override
        public void onSuccess(final JSONObject result) {
            if (getActivity() == null) return;
            // The context is captured before the try because the cache file path after it needs it
            // too.
            final Context context = getContext();

            try {
                //Cookieをクリアーする
                CookieManager.getInstance().removeAllCookies(null);
                WebStorage.getInstance().deleteAllData();

                //bardcodeNoを保存する
                final String barcodeNo = result.getString("barcodeNo");
                final SharedPreferences.Editor barcodeEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                barcodeEditor.putString("barcodeNo", barcodeNo);
                barcodeEditor.commit();

                //app_auth_keyを保存する
                final String authKey = result.getString("app_auth_salt");
                final SharedPreferences.Editor authEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                // The server's app_auth_salt is stored under app_auth_key, the key that the next
                // request reads as its salt.
                authEditor.putString("app_auth_key", authKey);
                authEditor.commit();

                //lastDateだけnullにする
                final SharedPreferences.Editor lastDateEditor = PreferenceManager.getDefaultSharedPreferences(MujiApplication.appContext).edit();
                // Putting null acts as a removal in SharedPreferences, so later reads see
                // last_date_auto_login as absent.
                lastDateEditor.putString("last_date_auto_login", null);
                lastDateEditor.commit();

                final IdentityTracker identityTracker = new IdentityTracker(getContext());
                final String barcode = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(
                        "barcodeNo", "");
                // Both branches pass the barcode that was just committed, with null mapped to "".
                if (barcode == null || barcode.equals("")) {
                    identityTracker.syncVisitorId("");
                } else {
                    identityTracker.syncVisitorId(barcode);
                }
            } catch (final JSONException jsonException) {
                progressBar.setVisibility(View.GONE);
                showAlertDialog(FaceBookRestoreFragment.this, getString(R.string.restore_error), getString(R.string.restore_error_description), 2);
                return;
            }

            final CacheManager.CacheType cacheType = CacheManager.CacheType.BARCODE;
            final File path;
            // cacheType is fixed to BARCODE, so the file always sits under getFilesDir(), named by
            // cacheType.toString(); the getCacheDir() branch is not taken here.
            if (cacheType.equals(CacheManager.CacheType.BARCODE) || cacheType.equals(CacheManager.CacheType.CART)) {
                path = new File(context.getFilesDir(), cacheType.toString());
            } else {
                path = new File(context.getCacheDir(), cacheType.toString());
            }
            if (path.exists()) {
                //ファイルを削除する
                path.delete();
            }

            //チェックしたショップ一覧を削除する
            final SharedPreferences.Editor checkinShopsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            // After the key is removed, later reads of checkinShops, and of
            // last_date_get_general_list below, find nothing stored.
            checkinShopsEditor.remove("checkinShops");
            checkinShopsEditor.commit();

            //一般のお知らせ一覧取得日時を削除する
            final SharedPreferences.Editor noticeEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            noticeEditor.remove("last_date_get_general_list");
            noticeEditor.commit();

            final AccountApi.FinishListener finishListener = new AccountApi.FinishListener() {
                @Override
                public void onFinish() {
                    // Shows an untitled success dialog with tag 1 once the finish listener is
                    // called.
                    showAlertDialog(FaceBookRestoreFragment.this, null, getString(R.string.restore_success), 1);
                }
            };

            final SharedPreferences.Editor gcmEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            gcmEditor.putBoolean("userGCM", true);
            gcmEditor.commit();
            // FaceBookRestoreCallback receives this callback and the finish listener; the success
            // dialog appears only when onFinish is called on that listener.
            new AccountApi(getContext()).updateDeviceToken(true, new FaceBookRestoreCallback(this, finishListener));
        }

        /**
         * Clear the app data.
         *
         * @param restoreCallback Callback
         * @param finishListener Listener
         */
        public static void clearAppData(final RestoreCallback restoreCallback, final AccountApi.FinishListener finishListener) {

            // Clears caches through CacheManager.clearAll, then reloads the account.
            // FaceBookRestoreFinishCallback is given the same RestoreCallback and finish listener.
            CacheManager.clearAll(restoreCallback.getOuterFragment().getContext(), true);

            final AccountApi accountApi = new AccountApi(restoreCallback.getOuterFragment().getContext());
            accountApi.loadAccount(new FaceBookRestoreFinishCallback(restoreCallback, finishListener), false);
        }

        /**
         * Lets the static clearAppData reach the enclosing fragment through a RestoreCallback
         * instance.
         */
        private FaceBookRestoreFragment getOuterFragment() {
            return FaceBookRestoreFragment.this;
        }
    }


    public static void showAlertDialog(final FaceBookRestoreFragment fragment, final String title, final String message, final int dialogTag) {
        // The title may be null, as in the 201 case; the dialog is shown on the given fragment's
        // fragment manager.
        AlertDialogFragment.createWithTitle(fragment, dialogTag, title, message)
                .showDialog(fragment.getFragmentManager());
    }
}
