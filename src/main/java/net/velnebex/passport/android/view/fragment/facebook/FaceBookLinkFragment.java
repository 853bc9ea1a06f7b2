/*
 * Links a Facebook account to the current app account. The login button returns a Facebook user
 * ID, and the SDK session is logged out at once. The ID is then sent through
 * SnsApi.requestSnsLogin with the type "facebook". LinkCallback handles the server's answer: it
 * hides the progress bar, then either finishes the host activity or shows an error dialog. The
 * dialog button handler chooses between opening the help page and closing the activity.
 */
package net.velnebex.passport.android.view.fragment.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import app.api.ResponseCallback;
import app.api.SnsApi;
import app.page.WebUrlUtil;

import java.util.Arrays;

import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.dialog.AlertDialogNeutralButtonFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.activity.WebViewActivity;

import org.json.JSONObject;

public class FaceBookLinkFragment extends Fragment
        implements AlertDialogFragment.OnButtonClickListener, AlertDialogNeutralButtonFragment.NeutralButtonListener {

    /**
     * Created in onCreate, which runs before onViewCreated, so the login button always registers
     * with a non-null manager.
     */
    public CallbackManager callbackManager;
    /**
     * Shown only after a Facebook login succeeds, and hidden again by LinkCallback on every server
     * answer.
     */
    public ProgressBar progressBar;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs actionbar_main_title in the host activity's layout; if it is absent, findViewById
        // returns null and setText throws.
        final TextView titleTextView = (TextView) getActivity().findViewById(R.id.actionbar_main_title);
        titleTextView.setText(R.string.face_book_login_link_title);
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
                // Only the Facebook user ID is kept, and the Facebook session is logged out right
                // after, so the link request carries this ID alone.
                final String appID = loginResult.getAccessToken().getUserId();
                LoginManager.getInstance().logOut();
                final SnsApi snsApi = new SnsApi(getActivity());
                snsApi.requestSnsLogin(new LinkCallback(), "facebook", appID);
            }

            @Override
            public void onCancel() {
                //キャンセルの時は何もしない
            }

            @Override
            public void onError(final FacebookException exception) {
                // A Facebook SDK error shows the same generic link-error dialog, with tag 2, that
                // server errors other than 201 use.
                showNeutralDialog(FaceBookLinkFragment.this, getString(R.string.recovery_settings_error), getString(R.string.link_error_description), 2);
            }
        });
        loginButton.setPermissions(Arrays.asList("email"));
        // Login is started from this fragment rather than from the activity, so the result comes
        // back through the fragment.
        loginButton.setFragment(this);

    }

    @Override
    public void onButtonClicked(final int buttonId, final int identifier) {
        // Button id 3 opens the help page in WebViewActivity and id 1 closes the host activity;
        // any other id is ignored.
        if (buttonId == 3) {
            final Intent webIntent = WebViewActivity.newWebViewIntent(getContext(), WebUrlUtil.getShowHelpUrl(getContext()), null, null);
            getContext().startActivity(webIntent);
        } else if (buttonId == 1) {
            getActivity().finish();
        }
    }

    public class LinkCallback implements ResponseCallback {
        @Override
        public void onError(final int errorId) {
            progressBar.setVisibility(View.GONE);
            // Error 201 gets its own dialog with the already-connected message and a help link;
            // every other error id falls through to the generic link-error dialog.
            if (errorId == 201) {
                final String message = getString(R.string.settings_connect_already);
                final String linkUrl = getString(R.string.settings_connect_already_show_help);
                AlertDialogNeutralButtonFragment.createFull(FaceBookLinkFragment.this, 3, linkUrl, null, message, true)
                        .showDialog(getFragmentManager());
            } else {
                showNeutralDialog(FaceBookLinkFragment.this, getString(R.string.recovery_settings_error), getString(R.string.link_error_description), 2);
            }
        }

        @Override
        public void onFailure(final String failureMessage) {
            progressBar.setVisibility(View.GONE);
            showNeutralDialog(FaceBookLinkFragment.this, getString(R.string.restore_error), getString(R.string.restore_error_description), 2);
        }

        @Override
        public void onSuccess(final JSONObject result) {
            progressBar.setVisibility(View.GONE);
            // A successful link closes the screen without showing any confirmation dialog.
            getActivity().finish();
        }
    }

    /**
     * A static helper, so the anonymous Facebook callback and LinkCallback can both show a
     * neutral-button dialog on the given fragment's manager.
     */
    public static void showNeutralDialog(final FaceBookLinkFragment outerFragment, final String title, final String message, final int dialogTag) {
        AlertDialogNeutralButtonFragment.createWithMessage(outerFragment, dialogTag, title, message)
                .showDialog(outerFragment.getFragmentManager());
    }

    @Override
    public void onNeutralClicked(final int identifier) {
    }
}
