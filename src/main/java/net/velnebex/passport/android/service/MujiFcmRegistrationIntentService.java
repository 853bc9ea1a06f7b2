/*
 * Registers the device for push messages. It asks Firebase Messaging for the current token, saves
 * it in default shared preferences under "deviceTolen", and hands it to the advertising-ID
 * fetcher, whose RegistrationCallback receives this service and the token. updateAdId loads the
 * account through RegistrationResponseHandler. updateAccount compares the saved token and the
 * advertising ID with the account's values and sends only what differs. When the "isAgree" flag is
 * set, the token is also registered with an AWS Pinpoint notification client, which is built once
 * per service instance; the "userGCM" preference, defaulting to true, decides whether push counts
 * as enabled.
 */
package net.velnebex.passport.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.api.AccountApi;
import app.net.api.AuthParams;
import app.ble.AwsClientCallback;
import app.ble.IgnoringResponseHandler;
import app.ble.RegistrationCallback;
import app.ble.RegistrationResponseHandler;
import app.ble.SilentResponseHandler;
import app.image.RequestParams;
import app.model.Account;
import app.util.AdvertisingIdFetcher;
import app.pinpoint.ContextOptOutProvider;

import app.util.DebugLog;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import net.velnebex.passport.android.common.MujiApplication;

public class MujiFcmRegistrationIntentService extends IntentService {

    /**
     * Stays null until the first successful token fetch after consent, then is reused for the life
     * of this service instance.
     */
    public PinpointManager pinpointManager;

    public MujiFcmRegistrationIntentService() {
        super("MujiFcmRegistrationIntentService");
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // A failed token fetch ends the flow here: nothing is saved and nothing is
                // registered.
                if (!task.isSuccessful()) {
                    new StringBuilder("Fetching FCM registration token failed.").append(task.getException()).toString();
                    return;
                }

                String token = task.getResult();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext());
                SharedPreferences.Editor editor = pref.edit();
                // Saved before registration, because updateAccount reads the token back from this
                // key rather than from its token parameter.
                editor.putString("deviceTolen", token);
                editor.commit();

                // Starts the asynchronous advertising-ID lookup; account updates follow from its
                // callback.
                registerDeviceToken(MujiFcmRegistrationIntentService.this, token);

                SharedPreferences agreePref = PreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext());

                // Pinpoint registration happens only when "isAgree" is true, and the flag defaults
                // to false.
                boolean isAgree = agreePref.getBoolean("isAgree", false);
                if (isAgree) {
                    MujiFcmRegistrationIntentService service = MujiFcmRegistrationIntentService.this;
                    Context applicationContext = service.getApplicationContext();
                    // On first use, initializes the AWS mobile client from the app's
                    // configuration, then builds the Pinpoint manager with an app-level opt-out
                    // provider bound to the application context.
                    if (service.pinpointManager == null) {
                        AWSConfiguration awsConfiguration = new AWSConfiguration(applicationContext);
                        AWSMobileClient.getInstance().initialize(applicationContext, awsConfiguration,
                                new AwsClientCallback(service));
                        PinpointConfiguration pinpointConfiguration = new PinpointConfiguration(applicationContext,
                                AWSMobileClient.getInstance(), awsConfiguration);
                        pinpointConfiguration.withAppLevelOptOutProvider(new ContextOptOutProvider(service.getApplicationContext()));
                        service.pinpointManager = new PinpointManager(pinpointConfiguration);
                    }
                    if (pinpointManager != null) {
                        // The Pinpoint notification client is given the same FCM token that was
                        // saved above.
                        pinpointManager.getNotificationClient().registerDeviceToken(token);
                    }
                }
            }
        });
    }

    /**
     * Looks up the advertising ID using the application-wide context and passes the result to a
     * RegistrationCallback that holds this service and the token.
     */
    public static void registerDeviceToken(MujiFcmRegistrationIntentService service,
                                           String token) {
        new AdvertisingIdFetcher(MujiApplication.appContext)
                .fetchAdvertisingId(new RegistrationCallback(service, token));
    }

    /**
     * Brings the server account in line with the locally saved device token and the given
     * advertising ID. With push disabled, only a non-null ad ID that differs from account.adid is
     * sent, through a silent handler. Otherwise at most one request is made, comparing the token
     * saved under "deviceTolen" (an empty string if none is saved) with account.deviceToken, and
     * adId with account.adid.
     */
    public static void updateAccount(MujiFcmRegistrationIntentService service,
                                     Account account,
                                     String token,
                                     String adId) {
        // A missing "userGCM" key counts as enabled.
        boolean enablePush = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext())
                .getBoolean("userGCM", true);

        AccountApi accountApi = new AccountApi(service.getApplicationContext());
        if (!enablePush) {
            if (adId != null && !adId.equals(account.adid)) {
                accountApi.updateAdId(adId, new SilentResponseHandler(service));
            }

            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(
                service.getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        // Persists true, so the key exists from now on even if it was absent before.
        editor.putBoolean("userGCM", true);
        editor.commit();

        IgnoringResponseHandler handler = new IgnoringResponseHandler(service);

        // The token argument is not read here; the value stored by onHandleIntent is the source.
        SharedPreferences tokenPref = PreferenceManager.getDefaultSharedPreferences(accountApi.context);
        String deviceToken = "";
        String savedToken = tokenPref.getString("deviceTolen", "");
        if (savedToken != null && !savedToken.equals("")) {
            deviceToken = savedToken;
        }

        DebugLog.log("updateAccount deviceToken:" + deviceToken);

        // Example: saved token "B", account token "A", same ad ID: the full request carries
        // deviceToken "B" and appType "2" without adID. If only the ad ID differs, the lighter
        // updateAdId call is used instead.
        if (adId != null) {
            if (!deviceToken.equals(account.deviceToken) ||
                    !adId.equals(account.adid)) {
                // デバイストークンまたは広告IDのどちらかが異なれば更新
                if (!deviceToken.equals(account.deviceToken)) {
                    // Builds on the saved auth parameters and adds the changed values to them.
                    RequestParams params = new AuthParams(accountApi.context).buildSavedParams();
                    params.params.put("deviceToken", deviceToken);
                    if (!adId.equals(account.adid)) {
                        params.params.put("adID", adId);
                    }
                    params.params.put("appType", "2");
                    accountApi.requestWithAppType(params, handler);
                } else if (!adId.equals(account.adid)) {
                    // 広告IDのみ更新が必要
                    accountApi.updateAdId(adId, handler);
                }
            }
        } else {
            // Without an ad ID only the token is compared, and matching tokens mean no request is
            // made.
            if (!deviceToken.equals(account.deviceToken)) {
                // 広告IDは取得できなかったが、デバイストークンのみ更新が必要
                RequestParams params = new AuthParams(accountApi.context).buildSavedParams();
                params.params.put("deviceToken", deviceToken);
                params.params.put("appType", "2");
                accountApi.requestWithAppType(params, handler);
            }
        }
    }

    /**
     * Returns without a request when push is off and no ad ID is available. Otherwise it loads the
     * account and hands the result, with the token and adId, to RegistrationResponseHandler.
     */
    public static void updateAdId(MujiFcmRegistrationIntentService service,
                                  String token,
                                  String adId) {
        boolean enablePush = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext())
                .getBoolean("userGCM", true);
        if (!enablePush && (adId == null || adId.isEmpty())) {
            return;
        }

        AccountApi accountApi = new AccountApi(service.getApplicationContext());
        accountApi.loadAccount(new RegistrationResponseHandler(service, token, adId), false);
    }

}
