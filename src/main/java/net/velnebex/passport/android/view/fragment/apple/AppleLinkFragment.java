/*
 * Links an Apple ID to the current account. A button click builds an Apple sign-in URL whose state
 * is the stored barcode number plus 16 random letters, saves that state, and opens it in
 * WebViewActivity with DisableAutoLoginWebViewFragment. When that activity returns result code
 * 1004, the id_token it carries is sent to SnsApi.requestSnsLogin. LinkCallback turns the outcome
 * into dialogs with ids 1 to 3, and onButtonClicked reacts to them: id 1 finishes the host
 * activity, id 3 opens the help page, and id 2 does nothing.
 */
package net.velnebex.passport.android.view.fragment.apple;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.api.ResponseCallback;
import app.api.SnsApi;
import app.util.BuildFlavor;
import app.page.WebUrlUtil;
import app.client.mobile.base.view.BaseClickListener;

import java.security.SecureRandom;

import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.dialog.AlertDialogNeutralButtonFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.AppleSignInButton;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.webview.DisableAutoLoginWebViewFragment;

import org.json.JSONObject;

public class AppleLinkFragment extends Fragment implements AlertDialogFragment.OnButtonClickListener, AlertDialogNeutralButtonFragment.NeutralButtonListener {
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
        // Only result code 1004 is handled, whatever the request code. Any other result, such as
        // the user backing out, leaves the screen unchanged.
        if (resultCode == 1004) {
            String idToken = intent.getStringExtra("id_token");
            progressBar.setVisibility(View.VISIBLE);
            SnsApi snsApi = new SnsApi(getActivity());
            // The provider is passed as "apple" together with the raw id token, and the spinner
            // stays visible until a LinkCallback method hides it.
            snsApi.requestSnsLogin(new LinkCallback(), "apple", idToken);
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
                // The request asks for both an authorization code and an id token, sent back by
                // form POST to the app's Apple redirect URL.
                String appleSignInUrl = getString(R.string.third_party_web_url_apple_sign_in);
                Bundle params = new Bundle();
                params.putString("client_id", getString(net.velnebex.passport.android.fi.R.string.apple_client_id));
                params.putString("redirect_uri", WebUrlUtil.getAppleSignInUrl(getContext()));
                params.putString("response_type", "code id_token");
                params.putString("scope", "name email");
                params.putString("response_mode", "form_post");
                // state is the stored barcode number followed by 16 random upper-case letters
                char[] letters = "abcdefghijklmnopqrstuvwxyz".toCharArray();
                StringBuilder randomBuilder = new StringBuilder(16);
                SecureRandom random = new SecureRandom();
                for (int i = 0; i < 16; i++) {
                    // SecureRandom picks each of the 16 letters uniformly from 26. After
                    // toUpperCase, with barcode "1234" the state could look like
                    // "1234QWERTYUIOPASDFGH".
                    randomBuilder.append(letters[random.nextInt(letters.length)]);
                }
                String randomString = randomBuilder.toString().toUpperCase();
                StringBuilder stateBuilder = new StringBuilder();
                String barcodeNo = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("barcodeNo", "");
                // getString defaults to "", so an account with no barcode gets a state made of the
                // 16 letters alone.
                stateBuilder.append(barcodeNo != null && !barcodeNo.equals("") ? barcodeNo : "");
                stateBuilder.append(randomString);
                String state = stateBuilder.toString();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("appleState", state);
                // commit writes synchronously, so appleState is already persisted when the web
                // view starts the sign-in.
                editor.commit();
                params.putString("state", state);
                // If the DEVELOP flavor's name equals "production", a fixed URL string resource is
                // used and params, including state, are not added. Otherwise the params are
                // appended to the Apple sign-in URL.
                String url = "production".equals(BuildFlavor.DEVELOP.getFlavor()) ? getString(R.string.web_url_sign_in_apple_develop) : WebUrlUtil.buildUrlWithParams(appleSignInUrl, params);

                Intent intent = new Intent(getContext(), WebViewActivity.class);
                // WebViewActivity passes its extras to the fragment as arguments, so
                // DisableAutoLoginWebViewFragment gets the URL under this key.
                intent.putExtra("WEB_VIEW_URL", url);
                intent.putExtra("fragmentClass", DisableAutoLoginWebViewFragment.class);
                // Request code 1 is sent, but onActivityResult looks only at the result code.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This relies on the host activity's layout having actionbar_main_title; the lookup goes
        // through getActivity, not the fragment's own view.
        TextView toobarTitle = (TextView) getActivity().findViewById(R.id.actionbar_main_title);
        toobarTitle.setText(R.string.apple_login_link_title);
    }

    public class LinkCallback implements ResponseCallback {
        @Override
        public void onSuccess(JSONObject data) {
            progressBar.setVisibility(View.GONE);
            // Dialog id 1 makes onButtonClicked finish the host activity when a button is pressed.
            showAlertDialog(AppleLinkFragment.this, null, getString(R.string.recovery_settings_success), 1);
        }

        @Override
        public void onError(int status) {
            progressBar.setVisibility(View.GONE);
            // Status 201 gets a dialog with id 3, so its button opens the help page through
            // onButtonClicked.
            if (status == 201) {
                String negative = getString(R.string.settings_connect_already);
                String message = getString(R.string.settings_connect_already_show_help);
                AlertDialogNeutralButtonFragment.createFull(AppleLinkFragment.this, 3, message, null, negative, true).showDialog(AppleLinkFragment.this.getFragmentManager());
            } else {
                // Every other status uses dialog id 2, which onButtonClicked does not act on, so
                // the user stays on this screen.
                showAlertDialog(AppleLinkFragment.this, getString(R.string.recovery_settings_error), getString(R.string.link_error_description), 2);
            }
        }

        @Override
        public void onFailure(String failure) {
            progressBar.setVisibility(View.GONE);
            showAlertDialog(AppleLinkFragment.this, getString(R.string.recovery_settings_error), getString(R.string.link_error_description), 2);
        }
    }

    @Override
    public void onButtonClicked(int dialogID, int buttonType) {
        Intent intent;
        if (dialogID == 3) {
            // The help URL goes through newWebViewIntent, which resolves its page type. The null
            // title and prevUrl only matter for detail page types.
            intent = WebViewActivity.newWebViewIntent(getContext(), WebUrlUtil.getShowHelpUrl(getContext()), null, null);
            getContext().startActivity(intent);
        } else if (dialogID == 1) {
            getActivity().finish();
        }
    }

    @Override
    public void onNeutralClicked(int dialogID) {
    }

    public static void showAlertDialog(AppleLinkFragment fragment, String title, String message, int id) {
        // The dialog is created with this fragment as its target, and its button presses come back
        // through onButtonClicked and onNeutralClicked.
        AlertDialogNeutralButtonFragment.createWithMessage(fragment, id, title, message).showDialog(fragment.getFragmentManager());
    }
}
