/*
 * Builds a share screen that posts a text message, for a check-in or a news item, to the SNS
 * services the user ticks. onCreateView reads the arguments and wires the text box and three check
 * boxes. When an mgid is given, it also fetches which services are linked, so that ticking an
 * unlinked one is undone with an alert. The submit button stays disabled until updateSubmitButton
 * sees non-empty text and at least one tick. Pressing it builds a comma-separated service list. If
 * Facebook is ticked, its auth status is checked first and may route through a confirm dialog and
 * a login screen whose result re-enters submitShare; otherwise submitShare posts at once to an
 * endpoint chosen by shareType.
 */
package net.velnebex.passport.android.fragment.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import app.api.ApiClient;
import app.api.ContextApi;
import app.api.ContextRequestApi;
import app.api.ContextWrapperApi;
import app.api.DefaultContextApi;
import app.api.ResponseCallback;
import app.image.RequestParams;
import app.model.FacebookStatus;
import app.model.SnsStatus;
import app.ui.common.ContributeEditCallback;
import app.ui.common.NewsShareCallback;
import app.util.AppUtils;

import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.dialog.SelectDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.other.LoginFragment;

import org.json.JSONObject;

/**
 * シェア画面（ニュース共有、チェックイン）
 */
public class ShareFragment extends MujiBaseFragment implements SelectDialogFragment.DialogListener {

    /**
     * Chooses the submit button label and, in submitShare, whether the post goes to the check-in
     * endpoint or to the news share endpoint, which also receives the URL.
     */
    public enum ShareType {
        CHECKIN,
        NEWS
    }

    /**
     * Request code used both for the Facebook login confirm dialog and for the login activity;
     * onActivityResult resumes posting only when the result carries this code.
     */
    private static final int SNS_LOGIN_REQUEST = 1;

    /**
     * Created at the end of onCreateView and used only for the Facebook auth status request made
     * on submit.
     */
    public ContextApi apiClient;
    /**
     * Stays null until getSNSConnectInfo succeeds; while it is null, snsCheckedListener undoes
     * every new tick, so the submit button cannot become enabled.
     */
    public SnsStatus snsLinkStatus = null;

    // Facebook連携状態
    public FacebookStatus shareResult;

    // パーツ
    public String mgId, shareUrl;
    /**
     * Read from the arguments as a serialized enum; any value other than CHECKIN, including null,
     * gets the news label and the news share request.
     */
    public ShareType shareType;
    public EditText contentEditText;
    public CheckBox facebookCheckBox, twitterCheckBox, mixiCheckBox;
    public Button submitButton;

    // 画面の初期設定
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        mgId = getArguments().getString("mgid");
        shareUrl = getArguments().getString("url");
        shareType = (ShareType) getArguments().get("shareType");

        View view = inflater.inflate(R.layout.share_sns, container, false);

        // テキスト
        contentEditText = (EditText) view.findViewById(R.id.contribute_content);
        // The prefilled message is set before the watcher is attached, so it does not trigger
        // updateSubmitButton; the button is disabled explicitly further down.
        contentEditText.setText(getArguments().getString("message"));
        contentEditText.addTextChangedListener(contentTextWatcher);

        // SNS連携用のボタンを設定する
        facebookCheckBox = (CheckBox) view.findViewById(R.id.facebook_checkbox);
        facebookCheckBox.setOnCheckedChangeListener(snsCheckedListener);
        twitterCheckBox = (CheckBox) view.findViewById(R.id.twitter_checkbox);
        twitterCheckBox.setOnCheckedChangeListener(snsCheckedListener);
        mixiCheckBox = (CheckBox) view.findViewById(R.id.mixi_checkbox);
        mixiCheckBox.setOnCheckedChangeListener(snsCheckedListener);
        int padding = getResources().getDimensionPixelSize(R.dimen.default_margin);
        facebookCheckBox.setPadding(padding, padding, padding, padding);
        twitterCheckBox.setPadding(padding, padding, padding, padding);
        mixiCheckBox.setPadding(padding, padding, padding, padding);

        // 送信ボタン
        submitButton = (Button) view.findViewById(R.id.contribute_button);
        submitButton.setText(shareType == ShareType.CHECKIN ?
                R.string.share_checkin : R.string.share_news);
        submitButton.setOnClickListener(submitClickListener);
        // Starts disabled even when a message is prefilled, because no box is ticked yet; the next
        // text edit or tick change re-evaluates it.
        submitButton.setEnabled(false);

        View snsTitleView = view.findViewById(R.id.snsTitle);
        View snsSelectAreaView = view.findViewById(R.id.snsSelectArea);

        // The linked-services lookup runs only for a non-empty mgid; without one the SNS area is
        // hidden and snsLinkStatus stays null.
        if (mgId != null && mgId.length() > 0) {
            // mgIdがある場合、SNSボタンを表示して設定情報を取得する
            snsTitleView.setVisibility(View.VISIBLE);
            snsSelectAreaView.setVisibility(View.VISIBLE);
            ContextRequestApi api = new ContextRequestApi(getActivity());
            ResponseCallback callback = new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    // Each box is enabled only for a service the response reports as linked, so
                    // once this arrives an unlinked service cannot be ticked at all.
                    snsLinkStatus = new SnsStatus(data);
                    facebookCheckBox.setEnabled(snsLinkStatus.hasFacebook);
                    twitterCheckBox.setEnabled(snsLinkStatus.hasTwitter);
                    mixiCheckBox.setEnabled(snsLinkStatus.hasMixi);
                }

                @Override
                public void onError(int errorCode) {
                    // SNS連携チェックのエラーはCB制御のみで対応する
                    facebookCheckBox.setEnabled(false);
                    twitterCheckBox.setEnabled(false);
                    mixiCheckBox.setEnabled(false);
                }

                @Override
                public void onFailure(String error) {
                    // A transport failure only shows an alert; the boxes are left as they are and
                    // snsLinkStatus stays null.
                    showAlert(getString(R.string.mymuji_contributions_error));
                }
            };
            RequestParams params = new RequestParams();
            params.params.put("mgid", mgId);
            // The hash is the MD5 of a fixed prefix followed by the mgid; every request in this
            // class sends the same mgid and hash pair.
            params.params.put("mgid_hash", AppUtils.md5("YOUR_MGID_HASH_SALT" + mgId));
            // The URL is the server_url string, then the client's path, then the action name;
            // every request in this class follows this pattern.
            api.sendRequest(api.context.getString(R.string.server_url) + api.getServerUrlPath() + "/getSNSConnectInfo/",
                    callback, params, false);
        } else {
            snsTitleView.setVisibility(View.GONE);
            snsSelectAreaView.setVisibility(View.GONE);
        }

        this.apiClient = new ContextApi(getActivity());

        return view;
    }

    /**
     * Clearing the ticks on each start also fires snsCheckedListener for any box whose state
     * changes, which re-evaluates the submit button.
     */
    @Override
    public void onStart() {
        super.onStart();

        // 毎回チェックを外した状態で開始する
        facebookCheckBox.setChecked(false);
        twitterCheckBox.setChecked(false);
        mixiCheckBox.setChecked(false);
    }

    /**
     * テキストの現在の状態を元に送信ボタンの可否を更新する
     */
    public static void updateSubmitButton(ShareFragment fragment) {
        // Static helper that takes the fragment explicitly; when the fragment has no view, it
        // returns without touching the widgets.
        if (fragment.getView() == null) {
            return;
        }

        // Example: the text "hi" with only Twitter ticked enables the button, while empty text or
        // no ticks disables it.
        boolean enable = true;
        if (fragment.contentEditText.getText().length() <= 0) {
            // 1文字以上入力必須
            enable = false;
        }
        if (fragment.facebookCheckBox.isChecked() == false && fragment.twitterCheckBox.isChecked() == false
                && fragment.mixiCheckBox.isChecked() == false) {
            // 最低1つSNSを選択している
            enable = false;
        }

        fragment.submitButton.setEnabled(enable);
    }

    /**
     * テキスト変更イベント
     */
    public TextWatcher contentTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, so deleting the last character disables the button at once.
            updateSubmitButton(ShareFragment.this);
        }
    };

    /**
     * SNS選択状態の変更
     */
    public CompoundButton.OnCheckedChangeListener snsCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Only a new tick is validated; an untick goes straight to the button update.
            // Reverting a box with setChecked(false) re-enters this listener with isChecked false,
            // which just recomputes the button.
            if (isChecked) {
                // チェック状態にする場合、有効チェックする
                if (buttonView == facebookCheckBox && (snsLinkStatus == null || !snsLinkStatus.hasFacebook)) {
                    // Facebook
                    facebookCheckBox.setChecked(false);
                    showConnectError(ShareFragment.this); // 連携されていない
                } else if (buttonView == twitterCheckBox && (snsLinkStatus == null || !snsLinkStatus.hasTwitter)) {
                    // Twitter
                    twitterCheckBox.setChecked(false);
                    showConnectError(ShareFragment.this); // 連携されていない
                } else if (buttonView == mixiCheckBox && (snsLinkStatus == null || !snsLinkStatus.hasMixi)) {
                    // Mixi
                    mixiCheckBox.setChecked(false);
                    showConnectError(ShareFragment.this); // 連携されていない
                }
            }
            // Runs for every change, including the reverts above, so a box that was undone never
            // leaves the button enabled.
            updateSubmitButton(ShareFragment.this);
        }
    };

    /**
     * 送信ボタンのクリック処理
     */
    public View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // リンク先をセットする
            final StringBuffer linkage = new StringBuffer();
            // Example: with Facebook and mixi ticked the buffer becomes "facebook,mixi,", and
            // removing the trailing comma gives "facebook,mixi".
            if (facebookCheckBox.isChecked()) {
                linkage.append("facebook,");
            }
            if (twitterCheckBox.isChecked()) {
                linkage.append("twitter,");
            }
            if (mixiCheckBox.isChecked()) {
                linkage.append("mixi,");
            }
            // The guard keeps deleteCharAt off an empty buffer, which occurs when no box is
            // ticked.
            if (linkage.length() > 0) {
                linkage.deleteCharAt(linkage.length() - 1);
            }

            // Facebook needs its auth status checked first; the other services go straight to
            // submitShare.
            if (facebookCheckBox.isChecked()) {

                // Facebook連携の状態を事前にチェックする。
                showLoading(true);
                ResponseCallback callback = new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        shareResult = new FacebookStatus(data);

                        // Statuses 0 and 2 ask through a confirm dialog, whose bundle carries the
                        // service list through to onDialogResult. Status 1 posts at once. Any
                        // other value neither posts nor shows a dialog.
                        switch (shareResult.fbStatus) {
                        case 0:
                        case 2: {
                            // Facebookログインを促す
                            Bundle bundle = new Bundle();
                            bundle.putString("snsLinkage", linkage.toString());

                            // The dialog reports back through onDialogResult, which opens the
                            // login screen, or through onDialogClosed, which hides the loader.
                            SelectDialogFragment.newInstance(
                                    ShareFragment.this,
                                    SNS_LOGIN_REQUEST,
                                    getString(R.string.mymuji_facebook_login),
                                    getString(R.string.cancel),
                                    getString(R.string.mymuji_facebook_error),
                                    bundle)
                                    .showDialog(getFragmentManager());

                            break;
                        }
                        case 1:
                            // そのまま投稿する
                            submitShare(linkage.toString());
                            break;
                        default:
                            break;
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                        // Errors hide the loader before the alert, so the button is enabled again
                        // for a retry.
                        setLoadingState(ShareFragment.this, false);
                        showAlert(getString(R.string.mymuji_edit_post_error));
                    }

                    @Override
                    public void onFailure(String error) {
                        setLoadingState(ShareFragment.this, false);
                        showAlert(error);
                    }
                };
                RequestParams params = new RequestParams();
                params.params.put("mgid", mgId);
                params.params.put("mgid_hash", AppUtils.md5("YOUR_MGID_HASH_SALT" + mgId));
                apiClient.sendRequest(apiClient.context.getString(R.string.server_url) + apiClient.getServerUrlPath()
                        + "/getFacebookAuthStatus/", callback, params, false);

            } else {
                showLoading(true);
                submitShare(linkage.toString());
            }
        }
    };

    // SNS連携エラーダイアログを表示する
    public static void showConnectError(ShareFragment fragment) {
        // Used for every rejected tick; the same message appears whichever service was refused.
        fragment.showAlert(fragment.getString(R.string.mymuji_contribute_no_connect));
    }

    public static void setLoadingState(ShareFragment fragment, boolean loading) {
        fragment.showLoading(loading);
    }

    // 投稿を送信する
    public final void submitShare(String snsLinkage) {

        showLoading(true);

        // The message is read from the view at send time; it is the same widget that
        // contentEditText refers to.
        String message = ((EditText) getView().findViewById(R.id.contribute_content)).getText().toString();
        // Check-in sends the text and service list; the news branch also sends shareUrl.
        if (ShareType.CHECKIN == shareType) {
            // チェックイン処理
            ContextWrapperApi api = new ContextWrapperApi(getActivity());
            ContributeEditCallback callback = new ContributeEditCallback(this);
            RequestParams params = new RequestParams();
            params.params.put("mgid", mgId);
            params.params.put("mgid_hash", AppUtils.md5("YOUR_MGID_HASH_SALT" + mgId));
            params.params.put("text", message);
            params.params.put("sns_linkage", snsLinkage);
            api.sendRequest(api.context.getString(R.string.server_url) + api.getServerUrlPath() + "/submitSNS/",
                    callback, params, false);
        } else {

            // ニュースのシェア
            ApiClient client = new DefaultContextApi();
            NewsShareCallback callback = new NewsShareCallback(this);
            RequestParams params = new RequestParams();
            params.params.put("mgid", mgId);
            params.params.put("mgid_hash", AppUtils.md5("YOUR_MGID_HASH_SALT" + mgId));
            params.params.put("text", message);
            params.params.put("url", shareUrl);
            params.params.put("sns_linkage", snsLinkage);
            // The server_url string comes from the application-level context, because this client
            // is constructed without one.
            client.sendRequest(MujiApplication.appContext.getString(R.string.server_url) + client.getServerUrlPath()
                    + "/shareMessage/", callback, params, false);
        }
    }

    @Override
    public void onPortraitReady() {
    }

    @Override
    public void onDialogResult(int reqCode, int result, Bundle data) {
        // The list comes back from the bundle given in onClick and is passed on to the login
        // screen, which must return it as the "snsLinkage" extra for onActivityResult to resume
        // posting.
        String snsLinkage = data.getString("snsLinkage");

        // Facebookログイン画面を出す
        Bundle bundle = new Bundle();
        bundle.putInt("login_type", 4);
        bundle.putString("snsLinkage", snsLinkage);
        Intent intent = new Intent(getActivity(), ModalActivity.class);
        intent.putExtra("fragmentClass", LoginFragment.class);
        intent.putExtras(bundle);
        // Started from the activity rather than the fragment, so the result goes to the activity's
        // onActivityResult first; this fragment sees it only if the activity passes it on.
        getActivity().startActivityForResult(intent, SNS_LOGIN_REQUEST);
    }

    /**
     * Runs when the dialog closes, so the loader shown on submit is hidden again.
     */
    @Override
    public void onDialogClosed(int reqCode, int result, Bundle data) {
        // 操作完了
        showLoading(false);
    }

    // ロード設定
    public final void showLoading(boolean show) {
        // With no view there are no widgets to toggle. While loading, the submit button is
        // disabled to block a second send; hiding the loader sets it enabled without consulting
        // updateSubmitButton.
        if (getView() == null) {
            return;
        }
        submitButton.setEnabled(!show);
        getView().findViewById(R.id.loading).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // FB連携のレスポンス
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any other request code, or a login that did not return OK, hides the loader and shows
        // the Facebook login error. An OK result that lacks "type" or has an empty "snsLinkage"
        // does nothing.
        if (requestCode == SNS_LOGIN_REQUEST && resultCode == Activity.RESULT_OK) {
            String id = intent.getStringExtra("type");
            String snsLinkage = intent.getStringExtra("snsLinkage");
            if (id != null && snsLinkage != null && !snsLinkage.isEmpty()) {
                // 投稿処理を続ける。
                submitShare(snsLinkage);
            }
        } else {
            showLoading(false);
            showAlert(getString(R.string.mymuji_facebook_login_error));
        }
    }
}
