/*
 * Restores a member account from a Google sign-in. The sign-in steps match the link screen: the
 * button starts Google sign-in with code 0, and onActivityResult signs out and, on success, sends
 * the ID token to AccountApi.updateBarcode as IdType.GOOGLE. GoogleRestoreCallback.onSuccess
 * clears WebView cookies and storage, stores the returned barcode number and auth salt, resets
 * cached and saved state, then sends the device token. It passes along a FinishListener that shows
 * the success dialog with code 1. onButtonClicked answers code 1 by returning
 * RESULT_ACCOUNT_RESTORED and finishing the activity; errors use code 2, which only closes the
 * dialog.
 */
package net.velnebex.passport.android.view.fragment.google;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.SignInButton;

import app.api.AccountApi;
import app.api.ResponseCallback;
import app.restore.google.GoogleRestoreFinishCallback;
import app.restore.google.GoogleRestoreCallback;
import app.image.CacheManager;
import app.net.api.IdType;
import app.util.IdentityTracker;

import java.io.File;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.fi.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Googleアカウントの復元
 */
public class GoogleRestoreFragment extends Fragment implements AlertDialogFragment.OnButtonClickListener {

    /**
     * Built when the view is created, so onActivityResult finds it also after the fragment was
     * recreated. The click handler starts the sign-in with it; onActivityResult calls signOut on it.
     */
    public GoogleSignInClient signInClient;
    public SignInButton signInButton;
    public ProgressBar progressBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Same layout as the link screen; only the title and the server call differ.
        return inflater.inflate(R.layout.fragment_google_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.google_login_loading);
        signInButton = view.findViewById(R.id.login_button);
        //マークとテキストのボタンを設定
        signInButton.setSize(SignInButton.SIZE_WIDE);

        // アカウントを連携する
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        signInClient = GoogleSignIn.getClient(getContext(), options);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // アカウント連携画面を起動する
                Intent signIntent = signInClient.getSignInIntent();
                // Request code 0 is matched in onActivityResult.
                startActivityForResult(signIntent, 0);
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextView titleText = getActivity().findViewById(R.id.actionbar_main_title);
        // The title lives in the host activity's action bar, so it is set once the activity
        // exists.
        titleText.setText(R.string.google_login_restore_title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // アカウントの連携結果
        if (requestCode == 0) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            result.getStatus().toString();
            // 都度ログアウトしておく（次回連携のログイン画面に戻る）
            signInClient.signOut();
            if (result.isSuccess()) {
                String idToken = result.getSignInAccount().getIdToken();
                // ProgressBarを表示
                progressBar.setVisibility(View.VISIBLE);
                // 会員更新を行う
                AccountApi api = new AccountApi(getActivity());
                // The Google ID token is sent as the restore credential, and the outcome is
                // handled by GoogleRestoreCallback.
                api.updateBarcode(IdType.GOOGLE, idToken, "", new GoogleRestoreCallback());
            } else {
                // キャンセルの場合は非表示
                if (result.getStatus().getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    // Code 2 is ignored by onButtonClicked, so the dialog only closes.
                    AlertDialogFragment.createWithTitle(GoogleRestoreFragment.this, 2, getString(R.string.restore_error), getString(R.string.restore_error_description))
                            .showDialog(getFragmentManager());
                }
            }
        }
    }

    @Override
    public void onButtonClicked(int requestCode, int which) {
        // 復元成功時
        if (requestCode == 1) {
            // The result code tells the caller the account was replaced; code 2 dialogs never
            // reach this branch.
            getActivity().setResult(MainActivity.RESULT_ACCOUNT_RESTORED, new Intent());
            getActivity().finish();
        }
    }

    public class GoogleRestoreCallback implements ResponseCallback {

        /**
         * Points at the enclosing fragment, the same object as GoogleRestoreFragment.this.
         */
        public final GoogleRestoreFragment fragment = GoogleRestoreFragment.this;

        // キャッシュを削除してから会員情報を再取得する
        public void reloadAccount(AccountApi.FinishListener listener) {
            // Clears all caches first, then reloads the account with the given listener wrapped in
            // a GoogleRestoreFinishCallback.
            CacheManager.clearAll(getContext(), true);
            new AccountApi(getContext()).loadAccount(new GoogleRestoreFinishCallback(this, listener), false);
        }

        @Override
        public void onSuccess(JSONObject response) {
            // Returns early once the fragment is detached, because the getString and getContext
            // calls below need an attached fragment.
            if (getActivity() == null) return;
            // Kept for the file paths built after the try block.
            Context context = getContext();
            try {
                // WebViewのcookieを削除
                CookieManager cookieManager = CookieManager.getInstance();
                // No completion callback is passed, so the call does not wait for removal to
                // finish.
                cookieManager.removeAllCookies(null);
                WebStorage storage = WebStorage.getInstance();
                storage.deleteAllData();

                // バーコードを保存
                Context barcodeContext = getContext();
                // getString throws JSONException if the key is missing. The rest of this try block
                // is then skipped: auth key, auto-login reset and visitor id. An error dialog is
                // then shown and the rest of onSuccess is skipped.
                String barcode = response.getString("barcodeNo");
                SharedPreferences.Editor barcodeEditor = PreferenceManager.getDefaultSharedPreferences(barcodeContext).edit();
                barcodeEditor.putString("barcodeNo", barcode);
                // commit writes synchronously, so the read-back of "barcodeNo" a few lines below
                // sees the new value.
                barcodeEditor.commit();
                // 認証キーを保存
                Context authContext = getContext();
                String authSalt = response.getString("app_auth_salt");
                SharedPreferences.Editor authEditor = PreferenceManager.getDefaultSharedPreferences(authContext).edit();
                // The server's "app_auth_salt" value is stored under the key "app_auth_key".
                authEditor.putString("app_auth_key", authSalt);
                authEditor.commit();
                // 自動ログインの最終日時をクリア
                SharedPreferences.Editor autoLoginEditor = PreferenceManager.getDefaultSharedPreferences(MujiApplication.appContext).edit();
                // Putting null for a key in SharedPreferences removes it, so the next auto-login
                // finds no last date.
                autoLoginEditor.putString("last_date_auto_login", null);
                autoLoginEditor.commit();
                // 識別情報を更新
                IdentityTracker identity = new IdentityTracker(getContext());
                String savedBarcode = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("barcodeNo", "");
                // Syncs the visitor ID with the barcode just saved, or with "" when none was
                // stored.
                identity.syncVisitorId(savedBarcode != null && !savedBarcode.equals("") ? savedBarcode : "");
            } catch (JSONException ex) {
                progressBar.setVisibility(View.GONE);
                // A missing key hides the spinner and shows the restore error with code 2, so the
                // user stays on this screen.
                showRestoreDialog(GoogleRestoreFragment.this, getString(R.string.restore_error), getString(R.string.restore_error_description), 2);
                return;
            }

            // バーコードのキャッシュがあればすべて削除
            CacheManager.CacheType cacheType = CacheManager.CacheType.BARCODE;
            File file = null;
            // cacheType is fixed to BARCODE, so the first branch always runs and the file sits
            // under the app's files directory, named by the enum's string form.
            if (cacheType.equals(CacheManager.CacheType.BARCODE) || cacheType.equals(CacheManager.CacheType.CART)) {
                file = new File(context.getFilesDir(), cacheType.toString());
            } else {
                file = new File(context.getCacheDir(), cacheType.toString());
            }
            // キャッシュを削除
            if (file.exists()) {
                file.delete();
            }
            // チェックイン店舗の値をクリア
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = preferences.edit();
            // Removes the saved check-in shops so they are fetched again for the restored account.
            editor.remove("checkinShops");
            editor.commit();
            // 一般リストの最終取得日時を初期化する
            SharedPreferences preferenceForCheckBarcodeRequired = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editorForCheckBarcodeRequired = preferenceForCheckBarcodeRequired.edit();
            // Clearing this timestamp makes the general list load again on next use.
            editorForCheckBarcodeRequired.remove("last_date_get_general_list");
            editorForCheckBarcodeRequired.commit();
            // 完了時に復元成功ダイアログを表示
            AccountApi.FinishListener listener = new AccountApi.FinishListener() {
                @Override
                public void onFinish() {
                    // Code 1 makes the dialog button return RESULT_ACCOUNT_RESTORED and close the
                    // activity.
                    showRestoreDialog(GoogleRestoreFragment.this, null, getString(R.string.restore_success), 1);
                }
            };
            // チェックを初期化
            SharedPreferences.Editor gcmEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            // The flag is forced to true before the device token update below.
            gcmEditor.putBoolean("userGCM", true);
            gcmEditor.commit();
            // Google連携時にデバイストークンを送る
            AccountApi accountApi = new AccountApi(getContext());
            // The success listener is passed along with this callback to
            // GoogleRestoreFinishCallback instead of being called here.
            accountApi.updateDeviceToken(true, new GoogleRestoreFinishCallback(this, listener));
        }

        @Override
        public void onError(int errorCode) {
            if (getActivity() == null) return;
            // エラートップの文章を格納するString値
            String errorTop = getString(R.string.restore_error);
            // エラー内容を格納するString値
            String errorContent = getString(R.string.restore_error_description);
            // エラーコードに応じて文章を変える
            if (errorCode == 201) {
                // アラートダイアログのエラートップを空欄にする
                errorTop = null;
                // Code 201 shows its own message with no title, 202 shows the invalid-ID title and
                // text, and any other code keeps the generic restore error.
                errorContent = getString(R.string.restore_failed_id_pin_201_error);
            } else if (errorCode == 202) {
                // エラートップ文章の変更
                errorTop = getString(R.string.restore_invalid_id_error);
                // エラー内容の変更
                errorContent = getString(R.string.restore_invalid_id_error_description);
            }
            // ProgressBarを非表示
            progressBar.setVisibility(View.GONE);
            // ダイアログの表示
            showRestoreDialog(GoogleRestoreFragment.this, errorTop, errorContent, 2);
        }

        @Override
        public void onFailure(@Nullable String message) {
            if (getActivity() == null) return;
            // A transport failure is shown like a generic restore error, with code 2.
            progressBar.setVisibility(View.GONE);
            showRestoreDialog(GoogleRestoreFragment.this, getString(R.string.restore_error), getString(R.string.restore_error_description), 2);
        }
    }

    /** 復元完了・エラーのダイアログを表示するメソッド */
    public static void showRestoreDialog(GoogleRestoreFragment fragment, String title, String message,
                                          int code) {
        // ダイアログ表示メソッド
        AlertDialogFragment.createWithTitle(fragment, code, title, message)
                .showDialog(fragment.getFragmentManager());
    }
}
