/*
 * Shows the terms and privacy texts, and enables the agree button only while both checkboxes are
 * ticked. On agreement it either reuses a stored barcodeNo or registers the device. Registration
 * builds a URL and request parameters, then hands them with a ResponseCallback to
 * DeviceUtil.getAndroidId inside an AdRequestCallback. On success the callback saves barcodeNo,
 * the auth salt and the isAgree flag in default SharedPreferences, syncs the tracker and opens
 * MainActivity. Every failure path hides the loading view, re-enables the button and shows an
 * error dialog with request code 200, which onButtonClicked ignores so the user stays here to
 * retry.
 */
package net.velnebex.passport.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import app.util.DebugLog;

import com.google.android.material.button.MaterialButton;

import app.api.AccountApi;
import app.api.AdRequestCallback;
import app.api.ResponseCallback;
import app.image.RequestParams;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import app.page.WebUrlUtil;
import app.util.TextBuilder;
import app.util.AssetTextReader;
import app.util.DeviceUtil;
import app.util.IdentityTracker;

import java.io.IOException;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.webview.WebViewFragment;

import org.json.JSONObject;

/**
 * 同意画面
 *
 */
public class AgreementActivity extends FragmentActivity implements AlertDialogFragment.OnButtonClickListener {

    /**
     * 約款同意のチェック有無.
     */
    public CheckBox termOfServiceCheckBox;

    /**
     * 個人情報取扱同意のチェック有無.
     */
    public CheckBox handlingOfPersonalInformationCheckBox;

    /**
     * 同意ボタン押下時の処理.
     *
     * @param agreeButton 同意ボタン
     */
    private void onAgreeButtonClick(final Button agreeButton) {
        // 重複送信を防止する為、同意ボタンを押下不可に変更
        agreeButton.setEnabled(false);

        // Loading表示
        setLoading(this, true);

        // 既に同意済の場合
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Reading with a default of "" means a missing key and a stored empty value both take the
        // registration path below.
        String barcodeNo = pref.getString("barcodeNo", "");
        if (!TextUtils.isEmpty(barcodeNo)) {

            // Loading非表示
            setLoading(this, false);

            // 同意フラグをtrueにする
            SharedPreferences.Editor agreeEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            agreeEditor.putBoolean("isAgree", true);
            // commit writes synchronously, so the flag is saved before MainActivity starts and
            // this activity finishes.
            agreeEditor.commit();

            // MainActivityに遷移
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();

            // The button stays disabled on this path, but the activity has already been finished.
            return;
        }

        // BarcordNo、端末IDの取得
        AccountApi accountApi = new AccountApi(this);
        // All three callbacks recover the same way: hide loading, re-enable the button passed in,
        // and show the failed-API dialog with request code 200.
        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {

                try {
                    // barcodeNoを取得して保存
                    String barcodeNo = response.getString("barcodeNo");
                    SharedPreferences.Editor registEditor = PreferenceManager.getDefaultSharedPreferences(AgreementActivity.this).edit();
                    registEditor.putString("barcodeNo", barcodeNo);
                    registEditor.commit();

                    // app_auth_saltを取得して保存
                    String appAuthSalt = response.getString("app_auth_salt");
                    SharedPreferences.Editor editer = PreferenceManager.getDefaultSharedPreferences(AgreementActivity.this).edit();
                    // The salt is stored under the key app_auth_key, not under its response name.
                    editer.putString("app_auth_key", appAuthSalt);
                    editer.commit();

                    // 同意フラグをtrueにする
                    SharedPreferences.Editor agreeEditor = PreferenceManager.getDefaultSharedPreferences(AgreementActivity.this).edit();
                    agreeEditor.putBoolean("isAgree", true);
                    agreeEditor.commit();

                    // Tracker
                    IdentityTracker identityTracker = new IdentityTracker(getApplicationContext());
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String storedBarcodeNo = pref.getString("barcodeNo", "");
                    // TextUtils.isEmpty is also true for null, so this makes sure syncVisitorId
                    // gets a non-null string.
                    if (TextUtils.isEmpty(storedBarcodeNo)) {
                        storedBarcodeNo = "";
                    }
                    identityTracker.syncVisitorId(storedBarcodeNo);

                    // Loading非表示
                    setLoading(AgreementActivity.this, false);

                    // MainActivityに遷移
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    // Unlike the early-return path for a stored barcodeNo, first registration
                    // tells MainActivity to open on the MY_SHOP tab.
                    intent.putExtra("FIRST_BOTTOM_NAVIGATION", MainActivity.BottomNavigationTab.MY_SHOP.getIndex());
                    AgreementActivity.this.startActivity(intent);
                    AgreementActivity.this.finish();

                } catch (Exception e) {

                    // Loading非表示
                    setLoading(AgreementActivity.this, false);

                    // 同意ボタンを再度押下可能に変更
                    agreeButton.setEnabled(true);

                    // エラー表示
                    String message = getString(R.string.api_error_message_failed);
                    // Request code 200 marks the API-failure dialog, and onButtonClicked leaves
                    // the screen only for other codes, so this dialog keeps the user here.
                    AlertDialogFragment fragment = AlertDialogFragment.createWithMessage(null, 200, message);
                    fragment.showDialog(getSupportFragmentManager());
                }
            }

            // The HTTP status code is not used; the user sees the same generic failure message as
            // in the other paths.
            @Override
            public void onError(int httpStatusCode) {

                // Loading非表示
                setLoading(AgreementActivity.this, false);

                // 同意ボタンを再度押下可能に変更
                agreeButton.setEnabled(true);

                // エラー表示
                String message = getString(R.string.api_error_message_failed);
                // The button is usable again, so the user can retry the whole request.
                AlertDialogFragment fragment = AlertDialogFragment.createWithMessage(null, 200, message);
                fragment.showDialog(getSupportFragmentManager());
            }

            // The failure description is not shown; this method always displays the generic
            // failed-API string.
            @Override
            public void onFailure(String errorMessage) {

                // Loading非表示
                setLoading(AgreementActivity.this, false);

                // 同意ボタンを再度押下可能に変更
                agreeButton.setEnabled(true);

                // エラー表示
                String message = getString(R.string.api_error_message_failed);
                AlertDialogFragment fragment = AlertDialogFragment.createWithMessage(null, 200, message);
                fragment.showDialog(getSupportFragmentManager());
            }

        };
        // [端末ID連携API]のURLを生成する
        ApiUrls apiUrls = new ApiUrls(accountApi.context);
        // The URL is baseUrl, then the Mpl v4 API path, then the path from the
        // api_regist_account_app string resource, appended by TextBuilder.
        StringBuilder urlBuilder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        String url = TextBuilder.appendResource(ApiUrls.context, R.string.api_regist_account_app, urlBuilder);

        // リクエストパラメータを生成する
        RequestParams params = new AuthParams(accountApi.context).buildFirstSaltParams();
        // The token is read from the key deviceTolen. A missing value becomes an empty string, and
        // the null check keeps the parameter non-null.
        String deviceToken = PreferenceManager.getDefaultSharedPreferences(AuthParams.context)
                .getString("deviceTolen", "");
        params.params.put("deviceToken", deviceToken == null || deviceToken.equals("") ? "" : deviceToken);
        // Reads the same key again, only for the debug log line.
        String logDeviceToken = PreferenceManager.getDefaultSharedPreferences(AuthParams.context)
                .getString("deviceTolen", "");
        DebugLog.log("registAccount deviceToken:"
                + (logDeviceToken != null && !logDeviceToken.equals("") ? logDeviceToken : ""));
        params.params.put("appType", "2");

        // [端末ID連携API]APIを実行する
        DeviceUtil deviceUtil = new DeviceUtil(MujiApplication.appContext);
        // The request is not sent here. The api object, parameters, URL and responseCallback are
        // handed to getAndroidId inside an AdRequestCallback, and results come back through
        // responseCallback above.
        deviceUtil.getAndroidId(new AdRequestCallback(accountApi, params, url, responseCallback));

    }

    /**
     * ローディングの表示切替.
     */
    public static void setLoading(AgreementActivity activity, boolean isVisible) {
        // Requires a view with id loading in the current layout. GONE also removes the view from
        // layout, unlike INVISIBLE.
        View loadingView = activity.findViewById(R.id.loading);
        loadingView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * アラートダイアログのボタンクリックイベント.
     *
     * @param requestCode リクエストコード
     * @param which ボタンの種類
     */
    @Override
    public void onButtonClicked(int requestCode, int which) {
        // API失敗ダイアログ以外は概要説明画面に戻る
        if (requestCode != 200) {
            // The API-failure dialogs in this class use code 200 and so keep the user on this
            // screen. Any other code opens IntroductionActivity and closes this one.
            startActivity(new Intent(this, IntroductionActivity.class));
            finish();
        }
    }


    /**
     * 規約に関する文章の取得.
     */
    public final void setTermsText() throws IOException {

        // 約款タイトル
        ((TextView) findViewById(R.id.terms_of_service_title)).setText(AssetTextReader.readAssetText(getApplicationContext(), getString(R.string.terms_of_service_title)));

        // 約款
        ((TextView) findViewById(R.id.terms_of_service)).setText(AssetTextReader.readAssetText(getApplicationContext(), getString(R.string.terms_of_service)));

        // 個人情報取扱タイトル
        ((TextView) findViewById(R.id.handling_of_personal_information_title)).setText(AssetTextReader.readAssetText(getApplicationContext(), getString(R.string.handling_of_personal_information_title)));

        // 個人情報取り扱い
        ((TextView) findViewById(R.id.handling_of_personal_information)).setText(AssetTextReader.readAssetText(getApplicationContext(), getString(R.string.handling_of_personal_information)));

    }

    /**
     * Wires the agree button, both checkboxes, the scroll-to-title labels and the cookie link,
     * then loads the texts. An IOException there shows a message-only dialog instead of
     * propagating.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // レイアウトのセット
        setContentView(R.layout.activity_agreement);

        getWindow().getDecorView();

        // 同意するボタン
        final Button agreeButton = (MaterialButton) findViewById(R.id.button_agree);
        // The button is passed in so the failure callbacks can re-enable it.
        agreeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onAgreeButtonClick(agreeButton);
            }
        });

        // 約款のチェックの有無
        termOfServiceCheckBox = (CheckBox) findViewById(R.id.termOfServiceCheckBox);
        termOfServiceCheckBox.setChecked(false);
        // Clicks arrive only after onCreate returns, so the other checkbox field is already
        // assigned when this runs. The button is enabled only when both boxes are ticked, and
        // disabled again when either is cleared.
        termOfServiceCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 約款、個人情報取扱いのチェックがしてある時は同意ボタンを押下可能に
                if (termOfServiceCheckBox.isChecked() && handlingOfPersonalInformationCheckBox.isChecked()) {
                    agreeButton.setEnabled(true);
                } else {
                    agreeButton.setEnabled(false);
                }
            }
        });

        // 個人情報取扱いのチェックの有無
        handlingOfPersonalInformationCheckBox = (CheckBox) findViewById(R.id.handlingOfPersonalInformationCheckBox);
        handlingOfPersonalInformationCheckBox.setChecked(false);
        // Uses the same rule as the first checkbox; both listeners must stay in step, or one box
        // alone could enable the button.
        handlingOfPersonalInformationCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 約款、個人情報取扱いのチェックがしてある時は同意ボタンを押下可能に
                if (termOfServiceCheckBox.isChecked() && handlingOfPersonalInformationCheckBox.isChecked()) {
                    agreeButton.setEnabled(true);
                } else {
                    agreeButton.setEnabled(false);
                }
            }
        });

        // 約款のテキストをタップした時は約款タイトルまでスクロール
        ((TextView) findViewById(R.id.termOfServiceCheckBoxLabel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ScrollView scrollView = (ScrollView) findViewById(R.id.tos_scroll_view);
                final TextView titleView = (TextView) findViewById(R.id.terms_of_service_title);
                // The scroll runs later on the UI thread, using the title's top offset within its
                // parent directly as the scroll y.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, titleView.getTop());
                    }
                });
            }
        });

        // 個人情報取扱のテキストをタップした時は個人情報取扱タイトルまでスクロール
        ((TextView) findViewById(R.id.handlingOfPersonalInformationCheckBoxLabel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ScrollView scrollView = (ScrollView) findViewById(R.id.tos_scroll_view);
                final TextView titleView = (TextView) findViewById(R.id.handling_of_personal_information_title);
                // Same deferred scroll, targeting the personal-information title instead.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, titleView.getTop());
                    }
                });
            }
        });

        // クッキーポリシーへ遷移させる
        ((TextView) findViewById(R.id.cookie_url_link)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getApplicationContext();

                // A null context throws IllegalArgumentException here, before any URL is built.
                if (context == null) {
                    throw new IllegalArgumentException("parameter context must to be set");
                }
                StringBuilder stringBuilder = new StringBuilder();
                // The URL is the domain, then the location path from WebUrlUtil, then the cookie
                // policy path; no separators are added here.
                stringBuilder.append(context.getString(R.string.url_gcm_mng_domain));
                stringBuilder.append(WebUrlUtil.getLocationPath(context));
                stringBuilder.append(context.getString(R.string.url_cookie_policy));

                stringBuilder.toString();

                String browserUrl = (stringBuilder).toString();

                // WebViewActivity receives both the URL and the fragment class it should host as
                // extras.
                Intent intent = new Intent(AgreementActivity.this, WebViewActivity.class);
                intent.putExtra("WEB_VIEW_URL", browserUrl);
                intent.putExtra("fragmentClass", WebViewFragment.class);
                startActivity(intent);

            }
        });

        // 規約に関する文章の取得.
        try {
            // An IOException from any of the four asset reads stops the remaining reads and shows
            // one dialog. Texts set before the failure stay on screen.
            setTermsText();

        } catch (IOException e) {
            AlertDialogFragment fragment = AlertDialogFragment.createMessageOnly(getResources().getString(R.string.api_error_message_failed));
            fragment.showDialog(getSupportFragmentManager());
        }

    }
}
