/*
 * Shows two notification switches, one for reminders and one for campaigns, and keeps them in sync
 * with a push status on the server, with a local cache as fallback. onViewCreated starts a fetch,
 * and settingsCallback applies the result through updateSwitches. A user toggle goes through
 * onCheckedChanged to updatePushStatus. A successful update chains registerCallback, then
 * endpointCallback, then deviceListCallback, then updateEndpoints, which rebuilds the Pinpoint
 * endpoint profile. The shared flags initializing and reverting let onCheckedChanged tell
 * programmatic setChecked calls from user taps, so only user taps reach the server. onCreate
 * builds the Pinpoint manager and starts a session, and onDestroy stops it.
 */
package net.velnebex.passport.android.view.fragment.hamburger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.mobileconnectors.pinpoint.analytics.SessionClient;
import com.amazonaws.regions.Regions;
import com.google.firebase.messaging.FirebaseMessaging;

import app.api.AccountApi;
import app.api.GiftListRequest;
import app.api.ResponseCallback;
import app.api.pushstatus.PushStatusApi;
import app.model.Account;
import app.model.Gift;
import app.model.notify.NotifySettings;
import app.pinpoint.ContextOptOutProvider;
import app.pinpoint.EndpointProfileBuilder;
import app.hamburger.listeners.PushTokenListener;
import app.hamburger.listeners.UserStateCallback;

import java.util.List;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;

import org.json.JSONObject;

public class AppSettingsFragment extends MujiBaseFragment implements CompoundButton.OnCheckedChangeListener {
    public SwitchCompat                  remindSwitch;     // 通知スイッチ：リマインド用
    public SwitchCompat                  campaignSwitch;   // 通知スイッチ：キャンペーン用
    public ConstraintLayout              restoreAccountArea; // 「アカウントの復元」エリア
    /**
     * Fetches, updates and caches the push status; the cached copy is used whenever a fetch fails.
     */
    public PushStatusApi settingsRepository;
    /**
     * Loads the account after a successful update, to feed the endpoint profile.
     */
    public AccountApi    endpointRepository;
    /**
     * onCreate sets its callback to deviceListCallback, so every load result ends in
     * updateEndpoints.
     */
    public GiftListRequest               deviceClient;
    /**
     * Null until the first fetch returns; a flag of "1" shows its switch off, and any other value
     * shows it on.
     */
    public NotifySettings pushSettings; // プッシュ通知の設定状態
    public Intent resultIntent;
    /**
     * The account from the server, or the cached one when loading fails.
     */
    public Account remotePushSettings;
    /**
     * Null when the device list request fails.
     */
    public List<Gift> endpoints;
    public PinpointManager pinpointManager; // Pinpointマネージャ
    // スイッチ操作フラグ（これを使ってスイッチの状態変更が操作によるものか、或いはロジックによるものかを区別する）
    public boolean initializing; // 初期ロード時
    public boolean reverting;    // スイッチのチェック状態を戻す操作時
    /**
     * Resource ID of the switch changed last; it is 0 until any switch changes, and then
     * revertSwitchState does nothing.
     */
    public int lastChangedSwitchId;



    /**
     * Handles the initial fetch. Success stores and caches the server response, while error and
     * failure fall back to the local cache. Every path updates the switches before clearing
     * initializing, so the setChecked calls are not sent back to the server.
     */
    public ResponseCallback settingsCallback = new ResponseCallback() {
        @Override
        public void onError(int ageCode) {

            // ローカルキャッシュを呼び出して表示する
            pushSettings = settingsRepository.getPushStatus();
            updateSwitches();

            initializing = false;
        }
        @Override
        public void onFailure(String message) {

            // ローカルキャッシュを呼び出して表示する
            pushSettings = settingsRepository.getPushStatus();
            updateSwitches();

            initializing = false;
        }
        @Override
        public void onSuccess(JSONObject json) {

            // レスポンスをセット
            pushSettings = new NotifySettings(json);

            // ローカルキャッシュ保存
            settingsRepository.savePushStatus(pushSettings);

            // スイッチ状態更新
            updateSwitches();

            initializing = false;
        }
    };

    /**
     * Result of sending a switch change. On error or failure, the last changed switch is flipped
     * back while reverting is raised, so onCheckedChanged restores the flag in pushSettings
     * without sending another update; then an alert is shown.
     */
    public  ResponseCallback registerCallback = new ResponseCallback() {
        @Override
        public void onError(int code) {

            // スイッチの状態を戻す
            reverting = true;
            revertSwitchState(AppSettingsFragment.this);
            reverting = false;

            // エラーメッセージ表示
            showAlertWithTitle(getString(R.string.regist_error), getString(R.string.regist_error_description));
        }
        @Override
        public void onFailure(String message) {

            // スイッチの状態を戻す
            reverting = true;
            revertSwitchState(AppSettingsFragment.this);
            reverting = false;

            // エラーメッセージ表示
            showAlertWithTitle(getString(R.string.regist_error), getString(R.string.regist_error_description));
        }
        // Caches the new status, copies both flags into the default SharedPreferences under
        // remindPush and campaignPush, then starts the account load that leads to updateEndpoints.
        @Override
        public void onSuccess(JSONObject json) {

            reverting = false;

            // ローカルキャッシュに保存
            settingsRepository.savePushStatus(pushSettings);
            // ローカルキャッシュにステータスを保存
            String remindValue = pushSettings.remindFlag;
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("remindPush", remindValue);
            // commit writes synchronously, so the value is stored before the next preference is
            // edited.
            editor.commit();
            String campaignValue = pushSettings.campaignFlag;
            settings = PreferenceManager.getDefaultSharedPreferences(getContext());
            editor = settings.edit();
            editor.putString("campaignPush", campaignValue);
            editor.commit();

            endpointRepository.loadAccount(endpointCallback, false);
        }
    };

    /**
     * Whether or not the account load succeeds, a device list load follows; on error or failure
     * the cached account is used instead.
     */
    public ResponseCallback endpointCallback = new ResponseCallback() {
        @Override
        public void onError(int code) {
            remotePushSettings = endpointRepository.loadCachedAccount();
            deviceClient.load(true);
        }
        @Override
        public void onFailure(String message) {
            remotePushSettings = endpointRepository.loadCachedAccount();
            deviceClient.load(true);
        }
        @Override
        public void onSuccess(JSONObject json) {
            remotePushSettings = new Account(json);
            deviceClient.load(true);
        }
    };

    /**
     * On error or failure, endpoints is set to null so that updateEndpoints still runs, just
     * without a device list.
     */
    public GiftListRequest.GiftListCallback deviceListCallback = new GiftListRequest.GiftListCallback() {
        @Override
        public void onGiftsLoaded(List<Gift> gifts, int i) {
            endpoints = gifts;
            updateEndpoints(AppSettingsFragment.this);
        }
        @Override
        public void onError(int code) {
            endpoints = null;
            updateEndpoints(AppSettingsFragment.this);
        }
        @Override
        public void onFailure(String message) {
            endpoints = null;
            updateEndpoints(AppSettingsFragment.this);
        }
    };



    /**
     * Builds the endpoint profile from the account, the device list and the two switch states.
     * Each boolean is true when its flag is not "1", which matches what updateSwitches shows.
     * pushSettings must be non-null here.
     */
    public static void updateEndpoints(AppSettingsFragment fragment)
    {
        if(fragment.pinpointManager != null) {
            new EndpointProfileBuilder().buildEndpointProfile(fragment.getContext(), fragment.pinpointManager,
                    fragment.remotePushSettings, fragment.endpoints,
                    !fragment.pushSettings.remindFlag.equals("1"),
                    !fragment.pushSettings.campaignFlag.equals("1"));
        } else {
            fragment.getContext().getString(R.string.network_error);
        }
    }

    /* スイッチのチェック状態を戻す */
    public static void revertSwitchState(AppSettingsFragment fragment)
    {
        // Flips whichever switch changed last. The caller raises reverting first, so the resulting
        // onCheckedChanged only rewrites the flag and sends nothing.
        switch (fragment.lastChangedSwitchId) {
            case R.id.remind_notification_switch:
                if(fragment.remindSwitch.isChecked()) {
                    fragment.remindSwitch.setChecked(false);
                }
                else {
                    fragment.remindSwitch.setChecked(true);
                }
                break;

            case R.id.campaign_notification_switch:
                if(fragment.campaignSwitch.isChecked()) {
                    fragment.campaignSwitch.setChecked(false);
                }
                else {
                    fragment.campaignSwitch.setChecked(true);
                }
                break;

            default:
                break;
        }
    }



    /* スイッチの選択状態の更新 */
    public void updateSwitches() {
        // 設定情報が取得できない場合はこの時点で未設定の状態に上書きする
        if(pushSettings == null) {
            // Both flags set to "0" means both switches are shown on.
            pushSettings = new NotifySettings();
            pushSettings.remindFlag = "0";
            pushSettings.campaignFlag = "0";
        }
        // 各項目のON/OFF状態を更新する
        remindSwitch.setChecked(!pushSettings.remindFlag.equals("1"));
        campaignSwitch.setChecked(!pushSettings.campaignFlag.equals("1"));
    }



    /* スイッチの ON/OFF 状態が変化した場合に呼び出される */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (pushSettings == null) {
            // 設定未取得の間は何もしない（取得後に updateSwitches で上書きされる）
            return;
        }
        // The flag is always rewritten, even during initialization or revert, so pushSettings
        // tracks the switches; only a change made while neither flag is raised is sent to the
        // server.
        switch (buttonView.getId()) {
            case R.id.remind_notification_switch:
                lastChangedSwitchId = R.id.remind_notification_switch;
                // Checked gives "0" and unchecked gives "1", the inverse of the mapping in
                // updateSwitches.
                pushSettings.remindFlag = ! isChecked ? "1" : "0";
                if ( ! initializing) {
                    if( ! reverting) {
                        // スイッチの状態変化をサーバに同期する
                        settingsRepository.updatePushStatus(registerCallback, pushSettings);
                    }
                }
                break;
            case R.id.campaign_notification_switch:
                lastChangedSwitchId = R.id.campaign_notification_switch;
                pushSettings.campaignFlag = ! isChecked ? "1" : "0";
                if ( ! initializing) {
                    if( ! reverting) {
                        // スイッチの状態変化をサーバに同期する
                        settingsRepository.updatePushStatus(registerCallback, pushSettings);
                    }
                }
                break;
            default:
                break;
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resultIntent = new Intent();
        // Marks the activity result as unset, with an empty intent.
        getActivity().setResult(MainActivity.SetResult.UN_SET.getResult(), resultIntent);

        settingsRepository = new PushStatusApi(getContext());
        deviceClient = new GiftListRequest(getContext());
        deviceClient.callback = deviceListCallback;

        endpointRepository = new AccountApi(getContext());

        Context applicationContext = getContext();
        // The manager is built once per fragment instance; onDestroy relies on it being set.
        if (pinpointManager == null) {
            final AWSConfiguration awsConfiguration = new AWSConfiguration(applicationContext);

            AWSMobileClient.getInstance().initialize(
                applicationContext, awsConfiguration, new UserStateCallback(this) );

            final PinpointConfiguration pinpointConfiguration =
                new PinpointConfiguration(applicationContext,
                AWSMobileClient.getInstance(), awsConfiguration);
            // Opt-out decisions for the whole app are delegated to ContextOptOutProvider.
            pinpointConfiguration.withAppLevelOptOutProvider(new ContextOptOutProvider(this.getContext()));

            pinpointManager = new PinpointManager(pinpointConfiguration);

            // The Firebase token arrives asynchronously and is handled by PushTokenListener.
            FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new PushTokenListener(this));
        }

        final SessionClient sessionClient = pinpointManager.getSessionClient();
        // The session started here is stopped in onDestroy.
        sessionClient.startSession();

        // Creates the Cognito credentials provider off the main thread; its region and pool ID
        // come from string resources.
        new Thread(new Runnable() {
            public void run() {
                // クレデンシャルプロバイダの初期化
                Regions REGION = Regions.fromName(getString(R.string.pinpoint_regions));
                CognitoCachingCredentialsProvider credentialsProvider =
                    new CognitoCachingCredentialsProvider(getContext(),
                        getContext().getString(R.string.pinpoint_pool_id), REGION);
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends the session started in onCreate.
        pinpointManager.getSessionClient().stopSession();
    }

    @Override
    public void onPortraitReady() {
        hideActionBar();
        setActionBarTitle(getString(R.string.app_settings_title));

        showBackButton();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.app_settings_fragment, viewGroup, false);

        remindSwitch       = rootView.findViewById(R.id.remind_notification_switch);
        campaignSwitch     = rootView.findViewById(R.id.campaign_notification_switch);
        restoreAccountArea = rootView.findViewById(R.id.restore_account_area);

        // スイッチ操作状態フラグを初期化
        initializing = true;
        // initializing is cleared only by settingsCallback, after the fetched state is applied;
        // reverting starts lowered so that the first user change is sent.
        reverting    = false;

        return rootView;
    }

    /*
     * 画面の初期表示とリスナー登録
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 変更リスナーの登録
        remindSwitch.setOnCheckedChangeListener(this);
        // Listeners are attached before the fetch, so the callback's setChecked calls pass through
        // onCheckedChanged while initializing is still true.
        campaignSwitch.setOnCheckedChangeListener(this);

        // 「アカウントの復元」を押下した場合の動作
        restoreAccountArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // アカウント復元画面へ遷移する
                pushFragment(new AccountRecoveryFragment());
            }
        });

        // 通知設定の状態を取得 ⇒ 表示更新処理
        settingsRepository.fetchPushStatus(settingsCallback);
    }
}
