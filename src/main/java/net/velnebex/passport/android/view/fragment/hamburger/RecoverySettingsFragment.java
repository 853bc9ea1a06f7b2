/*
 * Lets the user link and unlink sign-in and recovery accounts from one settings screen. onStart
 * calls loadAccountInfo, whose success callback stores accountInfo and redraws the buttons for
 * types 2, 4, 8 and 7 according to whether each ID is present. updateLinkButton attaches a
 * listener to each button: RecoveryOptionClickListener when the type is linked, or a type-specific
 * link or login listener when it is not. A confirmed unlink dialog arrives in onDialogResult,
 * which starts the matching request. Login and LINE results arrive through onActivityResult or
 * onModalResult and go to handleLoginResult. The integer link types (1 member, 2 Twitter, 3 card,
 * 4 Facebook, 5 LINE, 7 Google, 8 Apple) are shared by open, UnlinkCallback, updateLinkButton and
 * findLinkButton.
 */
package net.velnebex.passport.android.view.fragment.hamburger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.api.AccountApi;
import app.api.LineUserLinkRequest;
import app.api.MujiCardUnlinkRequest;
import app.api.NetstoreLinkRequest;
import app.api.ResponseCallback;
import app.api.SnsApi;
import app.common.AccountLinkType;
import app.hamburger.listeners.AppleLoginClickListener;
import app.hamburger.listeners.FaceBookLoginClickListener;
import app.hamburger.listeners.GoogleLoginClickListener;
import app.hamburger.listeners.RecoveryActionClickListener;
import app.hamburger.listeners.RecoveryClickListener;
import app.hamburger.listeners.RecoveryOptionClickListener;
import app.hamburger.listeners.RestoreMujiCardClickListener;
import app.model.Account;
import app.page.WebUrlUtil;

import net.velnebex.passport.android.LineLoginActivity;
import net.velnebex.passport.android.dialog.SelectDialogFragment;
import net.velnebex.passport.android.dialog.SnsConnectAlreadyDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.fragment.other.LoginFragment;
import net.velnebex.passport.android.fragment.web.GeneralWebFragment;

import org.json.JSONObject;

public class RecoverySettingsFragment extends MujiBaseFragment
        implements SelectDialogFragment.DialogListener,
                   SnsConnectAlreadyDialogFragment.SnsConnectAlreadyListener {

    /**
     * findLinkButton searches this view, so it must be set before any button update runs.
     */
    public View rootView;
    /**
     * Null until the first successful account load. While it is null, the Twitter, Facebook and
     * Apple unlink branches return without sending a request.
     */
    public Account accountInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.recovery_settings_fragment, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The account is reloaded on every start, so the buttons show link changes made while the
        // screen was away.
        loadAccountInfo();
    }

    @Override
    public void onPortraitReady() {
        hideActionBar();
        setActionBarTitle(getString(R.string.recovery_settings_title));
        showBackButton();
    }

    @Override
    public void onStop() {
        // accountLoader is assigned by loadAccountInfo, which onStart calls, so a request exists
        // to cancel here.
        accountLoader.cancelRequest();
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results and modal results take the same path, so a login or LINE flow ends the
        // same way however it was opened.
        handleLoginResult(requestCode, resultCode, data);
    }

    @Override
    public void onModalResult(int requestCode, int resultCode, Intent data) {
        handleLoginResult(requestCode, resultCode, data);
    }

    /**
     * requestCode says which unlink dialog was confirmed. resultCode and args are not examined.
     * Each branch shows the progress view and passes an UnlinkCallback that carries the link type,
     * and the callback later uses that type to reset the right button.
     */
    @Override
    public void onDialogResult(int requestCode, int resultCode, Bundle args) {
        SnsApi api;
        String type;
        String socialId;

        if (AccountLinkType.UNLINK_DIALOG_MEMBER.getCode() == requestCode) {
            showProgress(true);
            // The member unlink is type 1. On success its callback also clears cookies.
            new NetstoreLinkRequest(getActivity()).request(new UnlinkCallback(1));
        } else if (AccountLinkType.UNLINK_DIALOG_TWITTER.getCode() == requestCode) {
            if (accountInfo == null)return;
            showProgress(true);
            api = new SnsApi(getActivity());
            type = "twitter";
            socialId = accountInfo.twitterId;
            api.requestSnsUnlink(new UnlinkCallback(2), type, socialId);
        } else if (AccountLinkType.UNLINK_DIALOG_CARD.getCode() == requestCode) {
            showProgress(true);
            new MujiCardUnlinkRequest(getActivity()).request(new UnlinkCallback(3));
        } else if (AccountLinkType.UNLINK_DIALOG_LINE.getCode() == requestCode) {
            showProgress(true);
            new LineUserLinkRequest(getActivity()).request(new UnlinkCallback(5));
        } else if (AccountLinkType.UNLINK_DIALOG_FACE_BOOK.getCode() == requestCode) {
            if (accountInfo == null)return;
            showProgress(true);
            api = new SnsApi(getActivity());
            type = "facebook";
            socialId = accountInfo.facebookId;
            api.requestSnsUnlink(new UnlinkCallback(4), type, socialId);
        } else if (AccountLinkType.UNLINK_DIALOG_APPLE.getCode() == requestCode) {
            if (accountInfo == null)return;
            showProgress(true);
            api = new SnsApi(getActivity());
            type = "apple";
            // Apple is unlinked without taking an ID from accountInfo, but it still needs
            // accountInfo to have loaded.
            socialId = "";
            api.requestSnsUnlink(new UnlinkCallback(8), type, socialId);
        } else if (AccountLinkType.UNLINK_DIALOG_GOOGLE.getCode() == requestCode) {
            showProgress(true);
            api = new SnsApi(getActivity());
            type = "google";
            socialId = accountInfo.googleId;
            api.requestSnsUnlink(new UnlinkCallback(7), type, socialId);
        }
    }

    @Override
    public void onCloseRequested(int requestCode) {
    }

    @Override
    public void onDialogClosed(int requestCode, int resultCode, Bundle args) {
    }

    @Override
    public void onHelpRequested(int pageIndex) {
        Bundle bundle = new Bundle();
        bundle.putString("url", WebUrlUtil.getShowHelpUrl(getContext()));
        bundle.putBoolean("noTitle", true);
        startModalActivityWithArgs(GeneralWebFragment.class, bundle);
    }

    private void open(int type) {
        int requestCode;
        // noId holds the positive button label, and cancelLabel holds the negative one.
        String noId = getString(R.string.link_information_unlink_positive);
        String cancelLabel = getString(R.string.link_information_unlink_negative);
        String title = getString(R.string.recovery_settings_unlink_title);
        String message = getString(R.string.recovery_settings_unlink_description);
        Bundle args = new Bundle();
        // Maps a link type to its dialog request code. Type 1, like any unknown type, has no case
        // here and gets request code 0.
        switch (type) {
            case 2:
                requestCode = AccountLinkType.UNLINK_DIALOG_TWITTER.getCode();
                break;
            case 5:
                requestCode = AccountLinkType.UNLINK_DIALOG_LINE.getCode();
                break;
            case 4:
                requestCode = AccountLinkType.UNLINK_DIALOG_FACE_BOOK.getCode();
                break;
            case 3:
                requestCode = AccountLinkType.UNLINK_DIALOG_CARD.getCode();
                break;
            case 7:
                requestCode = AccountLinkType.UNLINK_DIALOG_GOOGLE.getCode();
                break;
            case 8:
                requestCode = AccountLinkType.UNLINK_DIALOG_APPLE.getCode();
                break;
            default:
                requestCode = 0;
                break;
        }

        SelectDialogFragment fragment = SelectDialogFragment.newInstance(
                RecoverySettingsFragment.this,
                requestCode,
                noId,
                cancelLabel,
                title,
                message,
                args
        );
        fragment.showDialog(getFragmentManager());
    }

    /**
     * Handles the outcome of one unlink request. linkType selects which button is reset after
     * success.
     */
    public class UnlinkCallback implements ResponseCallback {

        public int linkType;

        public UnlinkCallback(int type) {
            super();
            this.linkType = type;
        }

        @Override
        public void onError(int errorCode) {
            // The progress view is hidden on every outcome, so the screen never stays blocked
            // after a request returns.
            showProgress(false);
            getRequestName();
            showAlert(getString(R.string.recovery_settings_unlink_error_message));
        }

        @Override
        public void onFailure(String message) {
            showProgress(false);
            getRequestName();
            showAlertWithTitle(message, getString(R.string.network_error_description));
        }

        @Override
        public void onSuccess(JSONObject result) {
            getRequestName();
            if (this.linkType == 1) {
                // Only the member unlink clears cookies.
                clearCookies();
            }
            // The button is marked unlinked straight away instead of waiting for the reload. For
            // example, a Facebook unlink succeeds with UnlinkCallback(4), and updateLinkButton(4,
            // false) shows the settings label and attaches FaceBookLoginClickListener.
            loadAccountInfo();
            updateLinkButton(this.linkType, false);
            showProgress(false);
        }

        // Request name of the unlink dialog matching this link type, or "" if none matches
        public final String getRequestName() {
            AccountLinkType requestType;
            // Maps the stored type back to its dialog. For example, 5 gives UNLINK_DIALOG_LINE's
            // request name, and 6 gives "".
            if (1 == linkType) {
                requestType = AccountLinkType.UNLINK_DIALOG_MEMBER;
            } else if (2 == linkType) {
                requestType = AccountLinkType.UNLINK_DIALOG_TWITTER;
            } else if (3 == linkType) {
                requestType = AccountLinkType.UNLINK_DIALOG_CARD;
            } else if (5 == linkType) {
                requestType = AccountLinkType.UNLINK_DIALOG_LINE;
            } else if (4 == linkType) {
                requestType = AccountLinkType.UNLINK_DIALOG_FACE_BOOK;
            } else if (8 == linkType) {
                requestType = AccountLinkType.UNLINK_DIALOG_APPLE;
            } else {
                if (7 != linkType) {
                    return "";
                }
                requestType = AccountLinkType.UNLINK_DIALOG_GOOGLE;
            }
            return requestType.getRequestName();
        }
    }

    /**
     * Sets a link button's text, colours and click listener. Linked buttons get the unlink-option
     * listener. Unlinked ones get a type-specific link or login listener. Types with no button
     * view in the layout (all but 8, 4, 7 and 2) return without any change.
     */
    public final void updateLinkButton(int type, boolean registered) {
        Button linkButton = (Button) findLinkButton(type);
        // findLinkButton returns null for types that have no layout view, so nothing below runs
        // for them.
        if (linkButton == null) return;
        if (registered) {
            linkButton.setText(getString(R.string.unlink_button));
            linkButton.setTextColor(getResources().getColor(R.color.white));
            linkButton.setBackground(getResources().getDrawable(R.drawable.unlink_material_button));
        } else {
            linkButton.setText(getString(R.string.settings_button));
            linkButton.setTextColor(getResources().getColor(R.color.gray500));
            linkButton.setBackground(getResources().getDrawable(R.drawable.setting_material_button));
        }

        View button = findLinkButton(type);
        View.OnClickListener listener;

        // In the unlinked case, types 3 and 5 attach their listener and return early. Every other
        // path that reaches the final call has already assigned the listener.
        if (registered == false) {

            switch (type) {
                default:
                    return;

                case 8:
                    listener  = new AppleLoginClickListener(this);
                    break;

                case 4:
                    listener  = new FaceBookLoginClickListener(this);
                    break;

                case 7:
                    listener  = new GoogleLoginClickListener(this);
                    break;

                case 1:
                case 2:
                    listener  = new RecoveryClickListener(this, type);
                    break;

                case 3:
                    button.setOnClickListener(new RestoreMujiCardClickListener(this));
                    return;

                case 5:
                    button.setOnClickListener(new RecoveryActionClickListener(this));
                    return;

            }
        }else {
            // 連携済みの場合に、連携解除オプションクリックリスナーを設定する
            listener = new RecoveryOptionClickListener(this, type);
        }

        button.setOnClickListener(listener);
    }

    public final View findLinkButton(int type) {
        // -1 is View.NO_ID, and findViewById returns null for it, so any type other than 8, 4, 7
        // and 2 gives null.
        int id = -1;
        switch (type) {
            case 8:
                id = R.id.apple_login_button;
                break;

            case 4:
                id = R.id.face_book_account_button;
                break;
            case 7:
                id = R.id.google_account_button;
                break;
            case 2:
                id = R.id.twitter_account_button;
                break;
        }

        return rootView.findViewById(id);
    }

    /**
     * Opens LoginFragment with the login type and the LOGIN request code, and handleLoginResult
     * matches that code when the result comes back.
     */
    public static void startLogin(RecoverySettingsFragment self, int linkType){
        Bundle args = new Bundle();
        args.putInt("login_type", linkType);

        self.openFragment(new LoginFragment(), args, self, AccountLinkType.LOGIN.getCode());
    }

    /**
     * Lets the static entry points and listeners reach the private open method.
     */
    public static void showUnlinkDialog(RecoverySettingsFragment self, int linkType) {
        self.open(linkType);
    }

    /**
     * Started from this fragment with the LINK_LINE request code, which handleLoginResult matches.
     */
    public static void startLineLink(RecoverySettingsFragment self) {
        Intent intent = new Intent(self.getActivity(), LineLoginActivity.class);
        intent.putExtras(LineLoginActivity.createArguments(LineLoginActivity.LoginType.LINK));
        self.startActivityForResult(intent, AccountLinkType.LINK_LINE.getCode());
    }

    public final void handleLoginResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == AccountLinkType.LOGIN.getCode()) {
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the intent is read without a null check. The account reload starts
                // before the type is checked, so it runs even when no type extra is present.
                String loginType = data.getStringExtra("type");
                loadAccountInfo();
                if (loginType == null) return;

                int updateType = -1;

                // The type extra decides which button is marked linked: "sns" gives 2, "net" gives
                // 1 and "card" gives 3. For example, "net" calls updateLinkButton(1, true), which
                // changes nothing because type 1 has no button view, so only the reload refreshes
                // the screen.
                if (loginType.equals("sns")) {
                    updateType = 2;
                } else if (loginType.equals("net")) {
                    updateType = 1;
                } else if (loginType.equals("card")) {
                    updateType = 3;
                } else {
                    return;
                }
                updateLinkButton(updateType, true);
            } else if (resultCode == 2) {
                getActivity().finish();
            }
        } else if (requestCode == AccountLinkType.LINK_LINE.getCode()) {
            if (resultCode == Activity.RESULT_OK) {
                showProgress(true);
                // Sends the LINE user ID from the login activity. Error code 801 opens the
                // already-connected dialog with the RESTORE_LINE_ALERT code, and any other error
                // shows the generic link error.
                String lineUserId = data.getStringExtra("userId");
                new LineUserLinkRequest(getActivity()).linkLineUserId(new ResponseCallback() {
                    @Override
                    public void onError(int errorCode) {
                        showProgress(false);
                        if (errorCode == 801) {
                            SnsConnectAlreadyDialogFragment
                                    .newInstance(RecoverySettingsFragment.this, AccountLinkType.RESTORE_LINE_ALERT.getCode())
                                    .showDialog(getFragmentManager());
                        } else {
                            showAlertWithTitle(getString(R.string.link_error), getString(R.string.link_error_description));
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        showProgress(false);
                        loadAccountInfo();
                        // Type 5 has no button view, so this call makes no visible change and the
                        // reload does the refresh.
                        updateLinkButton(5, true);
                    }

                    @Override
                    public void onFailure(String message) {
                        showProgress(false);
                        showAlertWithTitle(message, getString(R.string.network_error_description));
                    }
                }, lineUserId);
            } else if (resultCode == 1) {
                showAlertWithTitle(getString(R.string.link_error), getString(R.string.link_error_description));
            }
        }
    }

    public final void loadAccountInfo() {
        // A new AccountApi replaces the field on each call, so onStop cancels only the most recent
        // request. Errors and failures are ignored, and the buttons keep their previous state.
        accountLoader = new AccountApi(getActivity());
        accountLoader.loadAccount(new ResponseCallback() {
            @Override
            public void onError(int errorCode) {
            }

            @Override
            public void onSuccess(JSONObject result) {
                accountInfo = new Account(result); // 情報更新に伴い再度各種IDの登録状況を確認

                String twitterId = accountInfo.twitterId;
                // A type counts as linked when its ID is non-null and non-empty, and Google is
                // decided by hasGoogleId instead. For example, a twitterId of "" gives false, so
                // the Twitter button shows the settings label.
                updateLinkButton(2, twitterId != null && twitterId.length() > 0);
                String facebookId = accountInfo.facebookId;
                updateLinkButton(4, facebookId != null && facebookId.length() > 0);
                String appleId = accountInfo.appleId;
                updateLinkButton(8, appleId != null && appleId.length() > 0);
                updateLinkButton(7, accountInfo.hasGoogleId());
            }

            @Override
            public void onFailure(String message) {
            }
        }, true);
    }

    public final void showProgress(boolean b) {
        // The progress view is looked up in the activity, not in this fragment. Nothing happens if
        // the fragment is detached or the view is absent.
        if ((getActivity() != null) && (getActivity().findViewById(R.id.mainProgressView) != null))
            getActivity().findViewById(R.id.mainProgressView).setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * Assigned only by loadAccountInfo, and used by onStop to cancel the pending load.
     */
    public AccountApi accountLoader;

}
