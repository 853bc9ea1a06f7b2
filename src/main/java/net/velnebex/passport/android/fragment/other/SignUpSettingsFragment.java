/*
 * Shows the account link settings screen, where each of four links is a button addressed by a type
 * code: 1, 3, 5 or 7. updateButton redraws a button's label, colours and click listener according
 * to whether that link exists. fetchAccountStatus runs on every onStart and after each change; it
 * loads the account, and applyAccount maps the account's fields onto the four buttons. Dialog
 * results reach onDialogResult, which sends the matching unlink request with an UnlinkCallback,
 * and login or line-link screens return through handleActivityResult. rootView is shared by every
 * button lookup, and linkLoader, set by onStart, is cancelled by onStop.
 */
package net.velnebex.passport.android.fragment.other;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.ui.other.GoogleLoginClickListener;
import app.ui.other.MujiCardLinkClickListener;
import app.ui.other.SignUpClickListener;
import app.ui.other.SignUpModeClickListener;
import app.ui.other.SignUpTargetClickListener;
import app.model.Account;
import app.api.AccountApi;
import app.api.AccountLinkRequest;
import app.api.LineUserLinkRequest;
import app.api.MujiCardUnlinkRequest;
import app.api.NetstoreLinkRequest;
import app.api.ResponseCallback;
import app.api.SnsApi;
import app.common.AccountLinkType;
import app.page.WebUrlUtil;

import net.velnebex.passport.android.LineLoginActivity;
import net.velnebex.passport.android.dialog.SelectDialogFragment;
import net.velnebex.passport.android.dialog.SnsConnectAlreadyDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.fragment.web.GeneralWebFragment;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.webview.WebViewFragment;

import org.json.JSONObject;

public class SignUpSettingsFragment extends MujiBaseFragment  implements SelectDialogFragment.DialogListener, SnsConnectAlreadyDialogFragment.SnsConnectAlreadyListener{

    /**
     * Set once in onCreateView; findButton searches only this view, so updateButton must not run
     * before onCreateView.
     */
    public View rootView;
    /**
     * Replaced on every fetchAccountStatus call, so onStop cancels only the most recent load; it
     * is null until onStart first runs.
     */
    public AccountApi linkLoader;

    /**
     * Carries the type code of the link being removed, so the shared success path knows which
     * button to reset.
     */
    public class UnlinkCallback implements ResponseCallback {
        public int unlinkType;

        public UnlinkCallback( int unlinkType) {
            this.unlinkType = unlinkType;
        }

        @Override
        public void onSuccess(JSONObject json) {
            // テストログ
            getRequestName();

            // 会員アカウントの連携を解除した場合
            if (unlinkType == 1) {
                // Only the member account (type 1) also clears cookies, and this happens before
                // the account reload is started.
                SignUpSettingsFragment.logoutUser(SignUpSettingsFragment.this);
            }

            // アカウント情報再取得
            SignUpSettingsFragment.refreshAccount(SignUpSettingsFragment.this);

            // 表示更新
            updateButton(unlinkType, false);
            // The button is set to its unlinked style at once, without waiting for the reload
            // started above; applyAccount runs again if that reload succeeds.
            setProgressVisible(false);
        }

        @Override
        public void onError(int errCode) {
            // プログレス解除
            SignUpSettingsFragment.setProgress(SignUpSettingsFragment.this, false);
            // テストログ
            getRequestName();

            // 失敗メッセージ表示
            showAlert(getString(R.string.link_information_unlink_error_message));
        }

        @Override
        public void onFailure(String message) {
            // プログレス解除
            SignUpSettingsFragment.setProgress(SignUpSettingsFragment.this, false);
            // テストログ
            getRequestName();

            // The failure message becomes the alert title, with the generic network description as
            // its body.
            showAlertWithTitle(message, getString(R.string.network_error_description));
        }

        /**
         * Maps the type code to its AccountLinkType and returns that type's request name; any code
         * other than 1, 3, 5 or 7 gives an empty string.
         */
        public final String getRequestName() {
            AccountLinkType type = null;
            if (1 == unlinkType) {
                type = AccountLinkType.UNLINK_DIALOG_MEMBER;
            } else if (3 == unlinkType) {
                type = AccountLinkType.UNLINK_DIALOG_CARD;
            } else if (5 == unlinkType) {
                type = AccountLinkType.UNLINK_DIALOG_LINE;
            } else if (7 == unlinkType) {
                type = AccountLinkType.UNLINK_DIALOG_GOOGLE;
            } else {
                return "";
            }
            return type.getRequestName();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {

        rootView = inflater.inflate(R.layout.settings, parent, false);
        // Opens WebViewActivity with the card info URL and WebViewFragment as the fragment class
        // to host.
        rootView.findViewById(R.id.muji_card_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("WEB_VIEW_URL", getString(R.string.muji_card_info));
                intent.putExtra("fragmentClass", WebViewFragment.class);
                getContext().startActivity(intent);
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // パスポートID
        String barcodeNo = prefs.getString("barcodeNo", "");
        // A missing ID is shown as an empty value in the formatted passport ID text.
        if (barcodeNo == null || barcodeNo.equals("")) {
            barcodeNo = "";
        }
        TextView muji_passport_id = (TextView) rootView.findViewById(R.id.mujiPassportId);
        muji_passport_id.setText(getString(R.string.settings_passport_id, barcodeNo));

        return rootView;
    }

    @Override
    public void onPortraitReady() {
        hideActionBar();
        setActionBarTitle(getString(R.string.link_information_title));
        showBackButton();
    }

    // プログレス表示設定
    public static void setProgress(SignUpSettingsFragment instance, boolean visible) {
        instance.setProgressVisible(visible);
    }

    /**
     * Each call starts a fresh AccountApi load and, on success, passes the parsed Account to
     * applyAccount; errors and failures are ignored, so the buttons keep whatever state they
     * already show.
     */
    public final void fetchAccountStatus() {
        linkLoader = new AccountApi(getActivity());
        linkLoader.loadAccount(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                applyAccount(SignUpSettingsFragment.this, new Account(json));
            }

            @Override
            public void onError(int code) {
            }

            @Override
            public void onFailure(String detail) {
            }
        }, true);
    }

    // アカウント情報を更新
    public static void refreshAccount(SignUpSettingsFragment instance) {
        instance.fetchAccountStatus();
    }

    /**
     * Only 1, 3, 5 and 7 map to a view; any other code leaves id at -1, which is View.NO_ID, so
     * findViewById returns null.
     */
    public final View findButton(int type) {
        int id = -1;
        switch (type) {
            case 1:
                id = R.id.muji_web_account_login_button;
                break;
            case 3:
                id = R.id.muji_card_login_button;
                break;
            case 5:
                id = R.id.line_account_login_button;
                break;
            case 7:
                id = R.id.google_login_button;
                break;
        }
        return rootView.findViewById(id);
    }

    public final void setProgressVisible(boolean visible) {
        // The progress view lives in the activity layout, not in rootView, so this returns quietly
        // when the fragment is detached or the activity has no such view.
        if (getActivity() == null || getActivity().findViewById(R.id.mainProgressView) == null) {
            return ;
        }
        getActivity().findViewById(R.id.mainProgressView).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A card or line link counts as present only when its field is non-null and non-empty; email
     * and Google id use the Account's own checks. For example, an account with an email and an
     * empty card number gets button 1 in unlink style and button 3 in set-up style.
     */
    public static void applyAccount(SignUpSettingsFragment instance, Account account) {
        // オンラインアカウント
        instance.updateButton(1, account.hasEmail());

        // カード
        String creditCardNo = account.creditCardNo;
        instance.updateButton(3, (creditCardNo != null && creditCardNo.length() > 0));

        // Line ID
        String lineId = account.lineUserId;
        instance.updateButton(5, (lineId != null && lineId.length() > 0));

        // Google Login
        instance.updateButton(7, account.hasGoogleId());
    }


    @Override
    public void onDialogResult(int requestCode, int buttonIndex, Bundle bundle) {

        AccountLinkRequest request = null;
        ResponseCallback callback = null;

        // The dialog's buttonIndex and bundle are not read, so any result carrying one of these
        // request codes starts the unlink; an unknown code does nothing.
        if ( AccountLinkType.UNLINK_DIALOG_MEMBER.getCode() == requestCode) {
            // プログレス表示開始
            setProgressVisible(true);

            request = new NetstoreLinkRequest(getActivity());
            callback = new UnlinkCallback(1);
        } else if ( AccountLinkType.UNLINK_DIALOG_CARD.getCode() == requestCode) {
            // プログレス表示開始
            setProgressVisible(true);

            request = new MujiCardUnlinkRequest(getActivity());
            callback = new UnlinkCallback(3);
        } else if (AccountLinkType.UNLINK_DIALOG_LINE.getCode() == requestCode) {
            // プログレス表示開始
            setProgressVisible(true);

            request = new LineUserLinkRequest(getActivity());
            callback = new UnlinkCallback(5);
        } else if (AccountLinkType.UNLINK_DIALOG_GOOGLE.getCode() == requestCode) {
            // プログレス表示開始
            setProgressVisible(true);

            SnsApi snsApi = new SnsApi(getActivity());
            // The Google case sends its request directly through SnsApi with provider "google" and
            // an empty last argument, leaving request null so the shared send below is skipped.
            snsApi.requestSnsUnlink(new UnlinkCallback(7), "google", "");

        }

        // Only the member, card and line cases reach this point with a request set.
        if (request != null) {
            // 連携解除リクエスト送信
            request.request(callback);
        }
    }

    /**
     * A linked button gets the unlink label, white text, the unlink background and a
     * SignUpModeClickListener; an unlinked one gets the settings label, gray text and the type's
     * link listener. The listener is replaced on every call, so the last call for a type decides
     * what a click does.
     */
    public final void updateButton(int type, boolean enabled) {
        Button button = (Button) findButton(type);
        if (enabled) {
            button.setText(getString(R.string.unlink_button));
            button.setTextColor(getResources().getColor(R.color.white));
            button.setBackground(getResources().getDrawable(R.drawable.unlink_material_button));
        } else {
            button.setText(getString(R.string.settings_button));
            button.setTextColor(getResources().getColor(R.color.gray500));
            button.setBackground(getResources().getDrawable(R.drawable.setting_material_button));
        }
        findButton(type).setOnClickListener(enabled ? new SignUpModeClickListener(this, type) : getClickListener(type));
    }

    /**
     * Type 1 is the only listener that also receives the type code; an unknown type returns null,
     * which removes any listener from the button.
     */
    private View.OnClickListener getClickListener(int type){
        switch (type) {
            case 1:
            return new SignUpTargetClickListener(this, type);
            case 3:
                return new MujiCardLinkClickListener(this);
            case 5:
                return new SignUpClickListener(this);
            case 7:
                return new GoogleLoginClickListener(this);
        }
        return null;
    }

    public static void logoutUser(SignUpSettingsFragment instance) {
        // Only clears cookies on the given fragment.
        instance.clearCookies();
    }

    // ログイン画面を表示
    public static void startLogin(SignUpSettingsFragment instance, int loginType) {
        Bundle bundle = new Bundle();
        bundle.putInt("login_type", loginType);
        // Uses LOGIN's code as the request code, which is what handleActivityResult checks to
        // recognise the returning login screen.
        instance.openFragment(new LoginFragment(), bundle, instance, AccountLinkType.LOGIN.getCode());
    }

    // 連携解除確認ダイアログを表示
    public static void showUnlinkDialog(SignUpSettingsFragment instance, int type) {
        String title = instance.getString(R.string.link_information_unlink_title);
        String positive = instance.getString(R.string.link_information_unlink_positive);
        String negative = instance.getString(R.string.link_information_unlink_negative);
        String message = instance.getString(R.string.link_information_unlink_dialog);
        int requestCode;
        // Type 1 and any unknown type fall to request code 0 here, and the dialog result reaches
        // onDialogResult with that code.
        switch (type) {
            case 3:
                requestCode = AccountLinkType.UNLINK_DIALOG_CARD.getCode();
                break;
            case 5:
                requestCode = AccountLinkType.UNLINK_DIALOG_LINE.getCode();
                break;
            case 7:
                requestCode = AccountLinkType.UNLINK_DIALOG_GOOGLE.getCode();
                break;
            default:
                requestCode = 0;
                break;
        }
        SelectDialogFragment.newInstance(instance, requestCode, positive, negative, title, message, new Bundle())
                .showDialog(instance.getFragmentManager());
    }

    // Line連携画面を表示
    public static void startLineLink(SignUpSettingsFragment instance) {
        Intent intent = new Intent(instance.getActivity(), LineLoginActivity.class);
        intent.putExtras(LineLoginActivity.createArguments(LineLoginActivity.LoginType.LINK));
        // Started from this fragment, so the LINK_LINE result arrives in its onActivityResult.
        instance.startActivityForResult(intent, AccountLinkType.LINK_LINE.getCode());
    }

    /**
     * Shared by onActivityResult and onModalResult. For LOGIN, RESULT_OK reloads the account and
     * at once marks button 1 for type "net" or button 3 for "card", while result code 2 finishes
     * the host activity. For LINK_LINE, RESULT_OK sends the returned userId through
     * LineUserLinkRequest and result code 1 shows the link error. Other result codes are ignored.
     * On RESULT_OK, data must be non-null.
     */
    public final void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AccountLinkType.LOGIN.getCode()) {
            // ログインから戻ってきた場合
            if (resultCode == Activity.RESULT_OK) {
                String type = data.getStringExtra("type");
                fetchAccountStatus();
                if (type != null) {
                    // テストログ
                    if (type.equals("net")) {
                        updateButton(1, true);
                    } else if (type.equals("card")) {
                        updateButton(3, true);
                    }
                }
            } else if (resultCode == 2) {
                getActivity().finish();
            }
        } else if (requestCode == AccountLinkType.LINK_LINE.getCode()) {
            // Lineから戻ってきた場合
            if (resultCode == Activity.RESULT_OK) {
                setProgressVisible(true);
                String uuid = data.getStringExtra("userId");
                LineUserLinkRequest request = new LineUserLinkRequest(getActivity());
                request.linkLineUserId(new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // テストログ
                        setProgress(SignUpSettingsFragment.this, false);
                        fetchAccountStatus();
                        // The line button is marked linked at once, while the reload started just
                        // above catches up.
                        updateButton(5, true);
                    }

                    @Override
                    public void onError(int code) {
                        // テストログ
                        setProgress(SignUpSettingsFragment.this, false);
                        // The already-linked dialog uses RESTORE_LINE_ALERT's code as its request
                        // code; every other server code gets the generic link error.
                        if(code == 801 ){
                            //すでに連携しているアカウント
                            SnsConnectAlreadyDialogFragment.newInstance(SignUpSettingsFragment.this,
                                    AccountLinkType.RESTORE_LINE_ALERT.getCode())
                                    .showDialog(getFragmentManager());
                        }else{
                            showAlertWithTitle(getString(R.string.link_error), getString(R.string.link_error_description));
                        }

                    }

                    @Override
                    public void onFailure(String detail) {
                        // テストログ
                        setProgress(SignUpSettingsFragment.this, false);
                        // The failure detail becomes the alert title.
                        showAlertWithTitle(detail, getString(R.string.network_error_description));
                    }
                }, uuid);
            } else if (resultCode == 1) {
                showAlertWithTitle(getString(R.string.link_error), getString(R.string.link_error_description));
            }
        }
    }

    @Override
    public void onHelpRequested(int index) {
        Bundle bundle = new Bundle();
        bundle.putString("url", WebUrlUtil.getShowHelpUrl(this.getContext()));
        bundle.putBoolean("noTitle", true);
        startModalActivityWithArgs(GeneralWebFragment.class,bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from activities started here, such as the line link, arrive through this path;
        // onModalResult below feeds the same handler.
        handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onModalResult(int requestCode, int resultCode, Intent data) {
        handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the buttons every time the screen becomes visible, and also sets the
        // linkLoader that onStop cancels.
        fetchAccountStatus();
    }

    @Override
    public void onCloseRequested(int requestCode) {

    }

    @Override
    public void onDialogClosed(int requestCode, int actionCode, Bundle arguments) {

    }

    @Override
    public void onStop() {
        // Cancels the most recent account load so its callback does not update the screen after it
        // stops.
        linkLoader.cancelRequest();
        super.onStop();
    }
}
