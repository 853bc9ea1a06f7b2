/*
 * Restores an account from an Apple sign-in. The sign-in flow matches the link screen, but the
 * returned id token goes to AccountApi.updateBarcode. RestoreCallback replaces the stored barcode
 * number and auth key and clears web cookies, web storage, the barcode cache file and some cached
 * preferences. It then re-registers the device token through AppleRestoreCallback, handing on a
 * listener that shows the success dialog. Pressing that dialog's button (id 1) returns
 * MainActivity.RESULT_ACCOUNT_RESTORED to the caller and finishes the activity.
 */
package net.velnebex.passport.android.view.fragment.apple;

import android.app.Activity;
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
import androidx.fragment.app.FragmentManager;

import app.api.AccountApi;
import app.api.ResponseCallback;
import app.net.api.IdType;
import app.image.CacheManager;
import app.util.BuildFlavor;
import app.util.IdentityTracker;
import app.page.WebUrlUtil;
import app.client.mobile.base.view.BaseClickListener;
import app.restore.apple.AppleRestoreCallback;
import app.restore.apple.AppleRestoreFinishCallback;

import java.io.File;
import java.security.SecureRandom;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.AppleSignInButton;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.webview.DisableAutoLoginWebViewFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class AppleRestoreFragment extends Fragment implements AlertDialogFragment.OnButtonClickListener {
    public AppleSignInButton signInButton;
    public ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_apple_login, container, false);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only result code 1004 carries the id_token; the empty string is passed as the third
        // updateBarcode argument.
        if (resultCode == 1004) {
            String idToken = intent.getStringExtra("id_token");
            progressBar.setVisibility(View.VISIBLE);
            AccountApi accountApi = new AccountApi(getActivity());
            accountApi.updateBarcode(IdType.APPLE, idToken, "", new RestoreCallback());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = (ProgressBar) view.findViewById(R.id.apple_login_loading);
        signInButton = (AppleSignInButton) view.findViewById(R.id.login_button);
        signInButton.setOnClickListener(new BaseClickListener() {
            @Override
            public void onClick(View v) {
                String appleSignInUrl = getString(R.string.third_party_web_url_apple_sign_in);
                Bundle params = new Bundle();
                params.putString("client_id", getString(R.string.apple_client_id));
                params.putString("redirect_uri", WebUrlUtil.getAppleSignInUrl(getContext()));
                params.putString("response_type", "code id_token");
                params.putString("scope", "name email");
                params.putString("response_mode", "form_post");
                // state is the stored barcode number followed by 16 random upper-case letters
                char[] letters = "abcdefghijklmnopqrstuvwxyz".toCharArray();
                StringBuilder randomBuilder = new StringBuilder(16);
                SecureRandom random = new SecureRandom();
                for (int i = 0; i < 16; i++) {
                    randomBuilder.append(letters[random.nextInt(letters.length)]);
                }
                String randomString = randomBuilder.toString().toUpperCase();
                StringBuilder stateBuilder = new StringBuilder();
                String barcodeNo = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("barcodeNo", "");
                // A missing barcode leaves the state as just the 16 letters. The value is
                // committed under appleState before the sign-in page opens.
                stateBuilder.append(barcodeNo != null && !barcodeNo.equals("") ? barcodeNo : "");
                stateBuilder.append(randomString);
                String state = stateBuilder.toString();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("appleState", state);
                editor.commit();
                params.putString("state", state);
                // If the DEVELOP flavor's name equals "production", a fixed resource URL is used
                // without these params; otherwise they are appended to the Apple URL.
                String url = "production".equals(BuildFlavor.DEVELOP.getFlavor()) ? getString(R.string.web_url_sign_in_apple_develop) : WebUrlUtil.buildUrlWithParams(appleSignInUrl, params);

                Intent intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("WEB_VIEW_URL", url);
                intent.putExtra("fragmentClass", DisableAutoLoginWebViewFragment.class);
                // DisableAutoLoginWebViewFragment receives this intent's extras as arguments,
                // including WEB_VIEW_URL.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView toobarTitle = (TextView) getActivity().findViewById(R.id.actionbar_main_title);
        // The title is set on a view in the host activity's layout, so that activity must contain
        // actionbar_main_title.
        toobarTitle.setText(R.string.apple_login_restore_title);
    }

    public class RestoreCallback implements ResponseCallback {

        /**
         * Points to the same outer fragment that getFragment returns.
         */
        public final AppleRestoreFragment fragment = AppleRestoreFragment.this;

        /**
         * Clears the cache first, then asks for fresh account info. finishListener goes to
         * AppleRestoreFinishCallback.
         */
        public static void reloadAccount(RestoreCallback callback, AccountApi.FinishListener finishListener) {
            // Runs CacheManager.clearAll before loadAccount, so the reloaded account is not mixed
            // with cached data. The load's outcome is handled by AppleRestoreFinishCallback, which
            // also holds the finish listener.
            CacheManager.clearAll(callback.getFragment().getContext(), true);
            new AccountApi(callback.getFragment().getContext()).loadAccount(new AppleRestoreFinishCallback(callback, finishListener), false);
        }

        @Override
        public void onSuccess(JSONObject json) {
            // Once the fragment is detached, getContext and getString no longer work, so late
            // responses are dropped.
            if (getActivity() == null) return;
            Context context = getContext();
            try {
                // Removes the previous account's web session. removeAllCookies runs asynchronously
                // and, with a null callback, nothing waits for it.
                CookieManager.getInstance().removeAllCookies(null);
                WebStorage.getInstance().deleteAllData();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = prefs.edit();
                // If a key is missing, getString throws JSONException and the rest of this block
                // is skipped. An error dialog is then shown and the rest of onSuccess is skipped.
                editor.putString("barcodeNo", json.getString("barcodeNo"));
                editor.commit();

                prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                editor = prefs.edit();
                // The server's app_auth_salt is stored under the key app_auth_key.
                editor.putString("app_auth_key", json.getString("app_auth_salt"));
                editor.commit();

                prefs = PreferenceManager.getDefaultSharedPreferences(MujiApplication.appContext);
                editor = prefs.edit();
                // A null value in putString removes the key, so the next auto-login date check
                // finds no earlier date.
                editor.putString("last_date_auto_login", null);
                editor.commit();

                IdentityTracker identityTracker = new IdentityTracker(getContext());
                prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                String barcodeNo = prefs.getString("barcodeNo", "");
                // The visitor id is synced to the barcode number just written, re-read from
                // preferences.
                identityTracker.syncVisitorId(barcodeNo != null && !barcodeNo.equals("") ? barcodeNo : "");

            } catch (JSONException e) {
                // Reached when barcodeNo or app_auth_salt is missing. Any preference commits
                // already made stay in place.
                progressBar.setVisibility(View.GONE);
                showAlertDialog(AppleRestoreFragment.this, getString(R.string.restore_error), getString(R.string.restore_error_description), 2);
                return;
            }
            // barcode and cart caches are kept in the files directory, the others in the cache directory
            CacheManager.CacheType cacheType = CacheManager.CacheType.BARCODE;
            File cacheFile;
            // cacheType is fixed to BARCODE, so the else branch runs and the file named by
            // cacheType.toString() in the files directory is deleted.
            if (!cacheType.equals(CacheManager.CacheType.BARCODE) && !cacheType.equals(CacheManager.CacheType.CART)) {
                cacheFile = new File(context.getCacheDir(), cacheType.toString());
            } else {
                cacheFile = new File(context.getFilesDir(), cacheType.toString());
            }
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = prefs.edit();
            // Cached check-in shops and the general-list fetch date belong to the old account, so
            // they are removed and will be fetched again.
            editor.remove("checkinShops");
            editor.commit();
            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            editor = prefs.edit();
            editor.remove("last_date_get_general_list");
            editor.commit();
            AccountApi.FinishListener finishListener = new AccountApi.FinishListener() {
                @Override
                public void onFinish() {
                    // Dialog id 1 leads onButtonClicked to return RESULT_ACCOUNT_RESTORED and
                    // close the activity.
                    showAlertDialog(AppleRestoreFragment.this, null, getString(R.string.restore_success), 1);
                }
            };
            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            editor = prefs.edit();
            // userGCM is stored as true before updateDeviceToken is called with true.
            editor.putBoolean("userGCM", true);
            editor.commit();
            AccountApi api = new AccountApi(getContext());
            // The finish listener is not called here. It goes to AppleRestoreCallback together
            // with this callback, and the success dialog appears only when it is invoked.
            api.updateDeviceToken(true, new AppleRestoreCallback(this, finishListener));
        }

        @Override
        public void onError(int status) {
            if (getActivity() == null) return;
            String errorMsg;
            String errorMsgDescription;
            errorMsg = getString(R.string.restore_error);
            errorMsgDescription = getString(R.string.restore_error_description);

            // Statuses 201 to 203 share one Apple-specific message, and 205 gets its own title
            // with the same description. For example, status 404 keeps the generic restore error.
            if (status == 201 || status == 202 || status == 203) {
                errorMsg = getString(R.string.restore_failed_apple_error);
                errorMsgDescription = getString(R.string.restore_failed_apple_error_description);
            } else if (status == 205) {
                errorMsg = getString(R.string.restore_failed_apple_error_205);
                errorMsgDescription = getString(R.string.restore_failed_apple_error_description);
            }
            progressBar.setVisibility(View.GONE);
            // Dialog id 2 has no handler in onButtonClicked, so the user stays on this screen.
            showAlertDialog(AppleRestoreFragment.this, errorMsg, errorMsgDescription, 2);
        }

        @Override
        public void onFailure(String failure) {
            if (getActivity() == null) return;
            progressBar.setVisibility(View.GONE);
            showAlertDialog(AppleRestoreFragment.this, getString(R.string.restore_error), getString(R.string.restore_error_description), 2);
        }

        private AppleRestoreFragment getFragment() {
            return AppleRestoreFragment.this;
        }
    }

    @Override
    public void onButtonClicked(int dialogID, int buttonType) {
        Activity activity;
        if (dialogID == 1) {
            activity = getActivity();
            // setResult must be called before finish so the caller receives
            // RESULT_ACCOUNT_RESTORED with an empty intent.
            activity.setResult(MainActivity.RESULT_ACCOUNT_RESTORED, new Intent());
            getActivity().finish();
        }
    }

    public static void showAlertDialog(AppleRestoreFragment fragment, String title, String message, int id) {
        FragmentManager fragmentManager = fragment.getFragmentManager();
        // The dialog is built with a title and with this fragment as its target, so its button
        // presses come back to onButtonClicked.
        AlertDialogFragment.createWithTitle(fragment, id, title, message).showDialog(fragmentManager);
    }
}
