/*
 * Runs the startup sequence, then leaves for the next activity. onCreate resets application state
 * and builds the two API clients. onViewCreated then either trades a stored four-digit barcode PIN
 * for an app auth key or goes straight to loading the general config, and it starts the background
 * services. The config reply sets the update flag and the maintenance state. loadAfterSplash then
 * runs navigateNext twice about a second later: the first run only sets resumeHandled, and the
 * second picks the introduction, maintenance or main screen. A failed PIN check shows a dialog,
 * and dismissing it retries the check.
 */
package net.velnebex.passport.android.view.fragment.splash;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.api.PagedLoader;
import app.api.AccountApi;
import app.api.ResponseCallback;
import app.api.VersionCheckApi;
import app.api.barcode.BarcodePinApi;

import java.util.List;

import net.velnebex.passport.android.IntroductionActivity;
import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.dialog.LocationConfirmDialigFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.GeneralItem;
import net.velnebex.passport.android.model.GeneralList;
import net.velnebex.passport.android.model.salt.AppAuthInfo;
import net.velnebex.passport.android.service.GeneralListService;
import net.velnebex.passport.android.service.MujiFcmRegistrationIntentService;
import net.velnebex.passport.android.service.MultipleChoiceProductService;
import net.velnebex.passport.android.view.activity.MaintenanceActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class SplashFragment extends Fragment
        implements LocationConfirmDialigFragment.LocationConfirmListener {

    /**
     * Fetches the general config list and supplies the required version and the version comparison
     * used in generalListCallback.
     */
    private VersionCheckApi configRepository;
    /**
     * Performs the barcode PIN check whose reply carries the app auth key.
     */
    private BarcodePinApi authRepository;

    /**
     * False until the first navigateNext call; that call only sets it, and the next call
     * navigates.
     */
    private boolean resumeHandled;
    /**
     * Set only when the config reply reports 40001 and the config list holds an item coded
     * "maintenance"; otherwise it stays null and is passed as is to MaintenanceActivity.
     */
    private GeneralItem maintenanceItem;
    /**
     * Result code of the latest config reply, 0 when the reply has neither field; navigateNext
     * reads it to choose the maintenance screen.
     */
    private int resultCode;

    public SplashFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MujiApplication.reset();
        MujiApplication.notifyVisibilityChanged(true);

        SharedPreferences.Editor pref = PreferenceManager
                .getDefaultSharedPreferences(getContext()).edit();
        // Reset on every launch, so a true value from an earlier run does not carry into this one.
        pref.putBoolean("hideFollowDialog", false);
        pref.commit();

        // Cleared here and set again from the version check in generalListCallback.
        MujiApplication.instance.isInitialized = false;

        authRepository = new BarcodePinApi(getContext());

        configRepository = new VersionCheckApi(getContext());

        // Must start false so the first of the two navigateNext calls only arms the flag.
        resumeHandled = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 100 is handled; a fine-location entry marks the first location prompt
        // as done whatever the user chose, since grantResults is not read.
        if (requestCode == 100) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];

                switch (permission) {
                    case Manifest.permission.ACCESS_FINE_LOCATION:

                        SharedPreferences.Editor pref = PreferenceManager
                                .getDefaultSharedPreferences(getContext()).edit();
                        pref.putBoolean("isFirstLocationConfirm", false);
                        pref.commit();

                        break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String appAuthKey = PreferenceManager.getDefaultSharedPreferences(getContext())
                                             .getString("app_auth_key", "");
        // Turns a missing key into "", so the check below sees a single empty value.
        if(appAuthKey == null || appAuthKey.equals("")) {
            appAuthKey = "";
        }
        String barcodePin = PreferenceManager.getDefaultSharedPreferences(getContext())
                                             .getString("barcodePin", "");
        if(barcodePin == null || barcodePin.equals("")) {
            barcodePin = "";
        }

        // The PIN check runs only when no auth key is stored and the PIN is exactly four digits:
        // "0427" calls checkBarcodePin, while "427", "04a7" or any stored key go straight to
        // loadGeneralList.
        if(TextUtils.isEmpty(appAuthKey) && !TextUtils.isEmpty(barcodePin) &&
           barcodePin.matches("[0-9]{4}")) {
            authRepository.checkBarcodePin(authCallback);
        } else {
            loadGeneralList();
        }

        // The registration service is started from a separate thread, while the product service
        // below is started directly on the calling thread.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Intent intent = new Intent(getActivity(), MujiFcmRegistrationIntentService.class);
                getContext().startService(intent);
            }
        });
        thread.start();

        Intent multipleChoiceProduct = new Intent(getActivity(), MultipleChoiceProductService.class);
        getContext().startService(multipleChoiceProduct);
    }

    /**
     * Success stores the returned key before loading config. Error and failure both show the retry
     * dialog, and each dismissal calls checkBarcodePin again with this same callback, so loading
     * waits until a check succeeds.
     */
    private ResponseCallback authCallback = new ResponseCallback() {

        @Override
        public void onSuccess(JSONObject rawResponse) {

            AppAuthInfo appAuthInfo = new AppAuthInfo(rawResponse);
            saveAppAuthKey(appAuthInfo.appAuthKey);

            loadGeneralList();
        }

        @Override
        public void onError(int errorCode) {

            showErrorDialog(SplashFragment.this);
        }

        @Override
        public void onFailure(String requestId) {

            showErrorDialog(SplashFragment.this);
        }
    };

    /**
     * Passed to the dialog as its dismissal callback; writeToParcel writes nothing, and the object
     * itself is placed in the arguments Bundle.
     */
    private CheckBarcodePinErrorDialog.OnDismissListener retryListener =
        new CheckBarcodePinErrorDialog.OnDismissListener() {
        @Override
        public void onDismiss() {
            authRepository.checkBarcodePin(authCallback);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {}
    };

    private static void showErrorDialog(SplashFragment fragment) {
        CheckBarcodePinErrorDialog.OnDismissListener retryListener = fragment.retryListener;

        CheckBarcodePinErrorDialog dialog = new CheckBarcodePinErrorDialog();
        Bundle bundle = new Bundle();
        // This key must match the one CheckBarcodePinErrorDialog reads in onCreate.
        bundle.putParcelable("key_dialog_click", retryListener);
        dialog.setArguments(bundle);
        dialog.setTargetFragment(fragment, 0);
        dialog.showDialog(fragment.getFragmentManager());
    }

    private void saveAppAuthKey(String authKey) {
        SharedPreferences.Editor pref = PreferenceManager
                .getDefaultSharedPreferences(getContext()).edit();
        pref.putString("app_auth_key", authKey);
        // commit writes synchronously, so the key is stored before loadGeneralList starts.
        pref.commit();
    }

    private void loadGeneralList() {
        // The listener is set before fetchPage so the reply reaches generalListCallback.
        configRepository.listener = generalListCallback;
        configRepository.fetchPage();

        Intent generalListService = new Intent(getActivity(), GeneralListService.class);
        getContext().startService(generalListService);
    }

    private PagedLoader.LoadListener generalListCallback = new PagedLoader.LoadListener() {
        @Override
        public void onSuccess(JSONObject rawResponse) {

            boolean isUpdate = false;
            // An empty required version skips the check and leaves isUpdate false.
            String requiredVersion = configRepository.getRequiredVersion();

            // Versions are compared number by number between the dots. For example, app "1.2.10"
            // is below required "1.3.0"; a negative compareVersions result marks an update.
            if ( ! TextUtils.isEmpty(requiredVersion)) {
                try {
                    // If the package info cannot be found, the catch below leaves isUpdate false.
                    PackageManager packageManager = getActivity().getPackageManager();

                    String appVersion = packageManager.getPackageInfo(
                            getActivity().getPackageName(),
                            PackageManager.GET_META_DATA
                    ).versionName;

                    if (configRepository.compareVersions(appVersion, requiredVersion) < 0) {
                        isUpdate = true;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }
            }

            // isInitialized ends true only when the installed version is below the required one.
            if (isUpdate) {
                // update application.
                MujiApplication.instance.isInitialized = true;
            } else {
                MujiApplication.instance.isInitialized = false;
            }


            try {
                // Reset for each reply; "resultCode" takes precedence over "result", and a reply
                // with neither counts as 0.
                resultCode = 0;
                if(rawResponse.has("resultCode")) {
                    resultCode = rawResponse.getInt("resultCode");
                } else if(rawResponse.has("result")) {
                    resultCode = rawResponse.getInt("result");
                }

                // server is in maintenance
                if(resultCode == 40001) {
                    // Scans every item, so when several have code "maintenance" the last one wins;
                    // a null or empty list leaves maintenanceItem unchanged.
                    GeneralList generalList = configRepository.findConfigList();

                    if (generalList != null && generalList.items != null && generalList.items.size() > 0) {
                        List<GeneralItem> items = generalList.items;
                        for(int i=0; i<items.size(); i++) {
                            if (items.get(i).code.equals("maintenance")) {
                                maintenanceItem = items.get(i);
                            }
                        }
                    }
                }

                // Reached only when reading the result fields raised no JSONException.
                loadAfterSplash(SplashFragment.this);
            } catch (JSONException e) {
            }
        }

        @Override
        public void onError(int errorCode) {

            // Errors and failures still continue. resultCode keeps its earlier value (0 on the
            // first load), so navigation goes to the normal screens.
            loadAfterSplash(SplashFragment.this);
        }

        @Override
        public void onFail(PagedLoader<?> loader) {

            loadAfterSplash(SplashFragment.this);
        }
    };

    /**
     * Schedules navigateNext twice. One call is posted through a Handler after 1000 ms; the other
     * comes from a thread that sleeps 1000 ms and then posts to the UI thread. With resumeHandled
     * false, whichever runs first only sets the flag and the other navigates, so the screen
     * changes only after both delays have passed.
     */
    private static void loadAfterSplash(SplashFragment fragment) {
        new Handler().postDelayed(new NavigateNextTask(fragment), 1000);

        new Thread(new WaitNavigateTask(fragment)).start();
    }

    private static void navigateNext(SplashFragment fragment) {
        if (fragment.resumeHandled) {
            boolean isAgree = PreferenceManager.getDefaultSharedPreferences(fragment.getContext())
                    .getBoolean("isAgree", false);

            AccountApi sRegister = new AccountApi(fragment.getContext());
            // "satageCode" is the key as spelled; a missing or empty value is treated as "".
            String satageCode = PreferenceManager.getDefaultSharedPreferences(fragment.getContext())
                    .getString("satageCode", "");
            if (satageCode == null || satageCode.equals("")) {
                satageCode = "";
            }

            // Fills in the stored stage code from the cached account when none is stored;
            // loadCachedAccount is called twice here.
            if (satageCode.equals("") && sRegister.loadCachedAccount() != null) {
                SharedPreferences.Editor pref = PreferenceManager
                        .getDefaultSharedPreferences(fragment.getContext()).edit();
                pref.putString("satageCode", sRegister.loadCachedAccount().stageCode);
                pref.commit();
            }

            Intent intent;
            // Users who have not agreed go to IntroductionActivity even during maintenance. Agreed
            // users with code 40001 go to MaintenanceActivity and return before the target extra
            // is copied.
            if (isAgree) {
                if(fragment.resultCode == 40001) {
                    GeneralItem maintenanceItem = fragment.maintenanceItem;

                    fragment.getContext().startActivity(
                            MaintenanceActivity.newIntent(fragment.getContext(), maintenanceItem)
                    );
                    fragment.getActivity().finish();

                    return;
                }

                intent = new Intent(fragment.getContext(), MainActivity.class);
            } else {
                intent = new Intent(fragment.getContext(), IntroductionActivity.class);
            }

            // Forwards the launching intent's "target" extra so the next screen can route to it.
            if (fragment.getActivity().getIntent().hasExtra("target")) {
                intent.putExtra("target",
                        fragment.getActivity().getIntent().getStringExtra("target"));
            }

            fragment.startActivity(intent);
            fragment.getActivity().finish();
        } else {
            // The first call ends here and only arms the flag for the second.
            fragment.resumeHandled = true;
        }
    }

    @Override
    public void onLocationDenied(int requestCode) {
    }

    @Override
    public void onLocationAccepted(int requestCode) {
        if(requestCode == 1) {
        }
    }

    private static class NavigateNextTask implements Runnable{
        private SplashFragment fragment;
        NavigateNextTask(SplashFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            navigateNext(fragment);
        }
    }
    /**
     * Waits off the UI thread, then hands navigateNext back to the UI thread; if the fragment has
     * lost its activity by then, nothing is posted.
     */
    private static class WaitNavigateTask implements Runnable{
        private SplashFragment fragment;
        WaitNavigateTask(SplashFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            try {
                // 1秒待つ
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            if (fragment == null || fragment.getActivity() == null) {
                return;
            }

            fragment.getActivity().runOnUiThread(new NavigateNextTask(fragment));
        }
    }
}
