/*
 * Links a Google account to the member account. onViewCreated builds a sign-in client that asks
 * for an ID token and email, and the button starts Google sign-in with request code 0.
 * onActivityResult signs the client out each time, then sends the ID token through
 * SnsApi.requestSnsLogin with GoogleLinkCallback, or shows an error dialog unless the user
 * cancelled. Dialog request codes route clicks back to onButtonClicked: 1 after success closes the
 * activity, 3 after an already-linked error opens the help page, and 2 after other errors only
 * closes the dialog.
 */
package net.velnebex.passport.android.view.fragment.google;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import app.api.ResponseCallback;
import app.api.SnsApi;
import app.page.WebUrlUtil;

import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.dialog.AlertDialogNeutralButtonFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.activity.WebViewActivity;

import org.json.JSONObject;

/**
 * Googleアカウントとの連携
 */
public class GoogleLinkFragment extends Fragment implements AlertDialogFragment.OnButtonClickListener, AlertDialogNeutralButtonFragment.NeutralButtonListener {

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
        // Uses the same layout as the restore screen; the title set in onActivityCreated tells
        // them apart.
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
        // The client is built with the web client ID as the token audience, so the returned ID
        // token can be sent to the server.
        signInClient = GoogleSignIn.getClient(getContext(), options);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // アカウント連携画面を起動する
                Intent signIntent = signInClient.getSignInIntent();
                // Request code 0 is the only code onActivityResult handles.
                startActivityForResult(signIntent, 0);
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title view belongs to the host activity's action bar, so it is looked up once the
        // activity exists.
        TextView titleText = getActivity().findViewById(R.id.actionbar_main_title);
        titleText.setText(R.string.google_login_link_title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            // アカウントの連携結果
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            result.getStatus().toString();
            // 都度ログアウトしておく（次回連携のログイン画面に戻る）
            signInClient.signOut();
            if (result.isSuccess()) {
                // The ID token is the value passed on to the server as the "google" link
                // credential.
                String idToken = result.getSignInAccount().getIdToken();
                // ProgressBarを表示
                progressBar.setVisibility(View.VISIBLE);
                // API連携を行う
                SnsApi api = new SnsApi(getActivity());
                api.requestSnsLogin(new GoogleLinkCallback(), "google", idToken);
            } else {
                // キャンセルの場合は非表示
                if (result.getStatus().getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    // Code 2 has no branch in onButtonClicked, so pressing the button only closes
                    // this dialog.
                    AlertDialogNeutralButtonFragment.createWithMessage(GoogleLinkFragment.this, 2, getString(R.string.recovery_settings_error), getString(R.string.link_error_description))
                            .showDialog(getFragmentManager());

                }
            }
        }
    }

    @Override
    public void onButtonClicked(int requestCode, int which) {
        // Code 3 comes from the already-linked dialog and opens the help page in a
        // WebViewActivity.
        if (requestCode == 3) {
            // GoogleLinkCallbackのonErrorの201時
            String url = WebUrlUtil.getShowHelpUrl(getContext());
            Intent intent = WebViewActivity.newWebViewIntent(getContext(), url, null, null);
            getContext().startActivity(intent);
        } else if (requestCode == 1) {
            // GoogleLinkCallbackのonSuccess時
            getActivity().finish();
        }
    }

    /**
     * Left empty, so the neutral button takes no further action here.
     */
    @Override
    public void onNeutralClicked(int requestCode) {
    }

    public class GoogleLinkCallback implements ResponseCallback {

        @Override
        public void onSuccess(JSONObject response) {
            progressBar.setVisibility(View.GONE);
            // The success message goes out through the shared dialog helper with no title; code 1
            // makes the button close the activity.
            showErrorDialog(GoogleLinkFragment.this, null, getString(R.string.recovery_settings_success), 1);
        }

        @Override
        public void onError(int errorCode) {
            progressBar.setVisibility(View.GONE);
            // Error code 201 gets a dialog with a help button under code 3; every other code falls
            // to the generic link error with code 2.
            if (errorCode == 201) {
                // 201の場合は独自のダイアログを使用するので直接表示
                String message = getString(R.string.settings_connect_already);
                String neutralButtonText = getString(R.string.settings_connect_already_show_help);
                AlertDialogNeutralButtonFragment.createFull(GoogleLinkFragment.this, 3, neutralButtonText, null, message, true)
                        .showDialog(getFragmentManager());
            } else {
                showErrorDialog(GoogleLinkFragment.this, getString(R.string.recovery_settings_error), getString(R.string.link_error_description), 2);
            }
        }

        @Override
        public void onFailure(@Nullable String message) {
            // A transport failure is shown like a generic server error.
            progressBar.setVisibility(View.GONE);
            showErrorDialog(GoogleLinkFragment.this, getString(R.string.recovery_settings_error), getString(R.string.link_error_description), 2);
        }
    }

    /**
     * Used for success and error alike; the code argument decides what onButtonClicked does when
     * the user responds.
     */
    public static void showErrorDialog(GoogleLinkFragment fragment, String title, String message,
                                        int code) {
        AlertDialogNeutralButtonFragment.createWithMessage(fragment, code, title, message)
                .showDialog(fragment.getFragmentManager());
    }
}
