/*
 * Hosts the main screen: a navigation-graph fragment area switched by a bottom bar, a left drawer
 * with a side menu, a voice-input button and an important-news balloon. onCreate picks the
 * starting tab from saved state, a push "target" extra or a launch extra, dispatches any scheme
 * extra through handleScheme, and sets up Pinpoint analytics. Account data then passes through a
 * chain of callbacks: noticeCallback starts the favorites load, favoriteCallback calls
 * loadPushSettings, and that either uses cached push flags or fetches them, so every branch ends
 * in sendSessionEvent building the endpoint profile. onActivityResult turns custom result codes
 * from child screens into tab switches and reloads.
 */
package net.velnebex.passport.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.fragment.NavHostFragment;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.NavController;
import app.util.DebugLog;

import app.AccountLoadCallback;
import app.BackButtonListener;
import app.BaseActivity;
import app.FcmTokenListener;
import app.MainDrawerListener;
import app.MenuButtonListener;
import app.MenuButtonRestrictedListener;
import app.NewsBalloonClickListener;
import app.VersionCheckCallback;
import app.api.AccountApi;
import app.api.PagedLoader;
import app.api.FavoriteStoreApi;
import app.api.GiftListRequest;
import app.api.ResponseCallback;
import app.api.VersionCheckApi;
import app.api.pushstatus.PushStatusApi;
import app.ble.AwsClientCallback;
import app.image.CacheManager;
import app.model.Account;
import app.model.Gift;
import app.model.JsonModel;
import app.model.notify.NotifySettings;
import app.page.WebUrlUtil;
import app.pinpoint.ContextOptOutProvider;
import app.pinpoint.EndpointProfileBuilder;
import app.ui.BackPressHandler;

import com.adobe.marketing.mobile.Core;
import com.adobe.marketing.mobile.Event;
import com.adobe.marketing.mobile.EventData;
import com.adobe.marketing.mobile.EventSource;
import com.adobe.marketing.mobile.EventType;
import com.adobe.marketing.mobile.Log;
import com.adobe.marketing.mobile.MobileCore;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.mobileconnectors.pinpoint.analytics.SessionClient;
import com.amazonaws.regions.Regions;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.dialog.VersionUpDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.SideMenuFragment;
import net.velnebex.passport.android.fragment.hotelKey.HotelKeyFragment;
import net.velnebex.passport.android.model.FavoriteStore;
import net.velnebex.passport.android.model.GeneralItem;
import net.velnebex.passport.android.model.GeneralList;
import net.velnebex.passport.android.view.activity.MaintenanceActivity;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.membershipcard.MembershipCardFragment;
import net.velnebex.passport.android.view.fragment.myshop.MyShopFragment;
import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;
import net.velnebex.passport.android.view.viewutil.VoiceUIView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * メイン画面Activity<br>
 * マイショップ、ショッピング、お気に入り、会員証の表示を切替を行う
 * 
 */
public class MainActivity extends BaseActivity 
        implements VersionUpDialogFragment.OnVersionUpListener, AlertDialogFragment.OnButtonClickListener {

    /** 表示しているタブ */
    public enum BottomNavigationTab {
        /**
         * Each constant pairs a tag string with its position in the bottom bar. The index drives
         * the switch statements in onActivityResult and must match the menu order used there,
         * where item 2 is checked for FAVORITE and item 3 for MEMBERSHIP_CARD.
         */
        MY_SHOP("MyShopFragment", 0),
        SHOPPING("ShoppingFragment", 1),
        FAVORITE("FavoriteFragment", 2),
        MEMBERSHIP_CARD("MembershipCardFragment", 3); 
        
        public String tag; //各FragmentのClass名
        public int index; //タブの位置
        
        BottomNavigationTab(String tag, int index) {
            this.tag = tag;
            this.index = index;
        }
        
        public int getIndex() {
            return index;
        }
        
        public String getTag() {
            return tag;
        }
    }

    /**
     * Result codes a child screen can return. When resultCode equals SET (1), onActivityResult
     * refreshes the voice UI for the current tab and returns without calling super.
     */
    public enum SetResult {
        SET(1),
        UN_SET(0);
        
        public int result;
        
        SetResult(int result) {
            this.result = result;
        }
        
        public int getResult() {
            return result;
        }
    }

    /**
     * When resultCode equals CLICK (4), onActivityResult moves to the favorite tab after a short
     * delay and returns without calling super.
     */
    public enum ClickResult {
        CLICK(4),
        UN_CLICK(3);

        public int result;

        ClickResult(int result) {
            this.result = result;
        }

        public int getResult() {return result;}
    }

    /**
     * Static, so the selected tab is shared by every instance of this activity and outlives any
     * one of them. It starts as null and is assigned by navigationListener and the result
     * handlers. The delayed runnables in onActivityResult read it when they run, not when they are
     * posted.
     */
    public static BottomNavigationTab currentTab; //現在のタブ

    public DrawerLayout drawerLayout;
    public BottomNavigationView bottomNavigation;
    public ConstraintLayout importantNewsBalloon;
    public VoiceUIView voiceUiView;

    public NavController navController;

    /**
     * Tab position chosen in onCreate and saved under "currentTab" in onSaveInstanceState. The
     * default of 4 is one past the last BottomNavigationTab index.
     */
    public int tabIndex;

    /**
     * Reloaded on every onResume. Its callback in onCreate publishes the count to
     * MujiApplication.pendingCount and to the product listeners, then refreshes the menu icon.
     */
    public GiftListRequest storeLoader;
    public AccountApi dataLoader;
    /**
     * Started by noticeCallback once mainInfo is set. Its results go to favoriteCallback.
     */
    public GiftListRequest favoriteLoader;
    /**
     * Loads the account for noticeCallback, once on a worker thread in onCreate and again after an
     * account restore. Its cached account is the fallback when the load fails.
     */
    public AccountApi settingsLoader;
    public VersionCheckApi versionCheckApi;

    /**
     * Account handed to the endpoint profile. It comes from the fresh response on success and from
     * the cached copy otherwise.
     */
    public Account mainInfo;
    public Account pendingInfo;
    /**
     * Set to null when the favorite load fails, and passed to the endpoint profile as it is.
     */
    public List<Gift> favoriteStores;

    public PushStatusApi pushLoader;
    public NotifySettings pushSettings;
    /**
     * Push flags kept as strings. sendSessionEvent turns "0" into true and any other value into
     * false, and calls equals on both, so both must be set before it runs.
     */
    public String remindPushCode;
    public String campaignPushCode;

    public int pendingCount;
    public boolean isLoading;
    /**
     * Set to true by closeBalloonListener when the user closes the news balloon.
     */
    public boolean balloonDismissed;
    
    //Amazon Pinpoint
    public PinpointManager pinpointManager;
    
    /**
     * The value is 1 for a shop code, 2 for JAN codes and 3 for a room number, as read in onCreate
     * and onNewIntent; handleScheme dispatches on it together with schemeValue.
     */
    public int schemeType;
    public String schemeValue;

    public static int REQUEST_SHOP_SEARCH = 110;
    public static int REQUEST_ACCOUNT_RECOVERY = 310;
    /**
     * Result code a recovery screen returns. onActivityResult then clears the cached push flags,
     * reloads the account chain and moves to the membership card tab.
     */
    public static int RESULT_ACCOUNT_RESTORED = 410;

    
    /*========================================================================
     * Activity
     *========================================================================*/
    /**
     * onCreateイベント。Activity作成時に呼び出される。
     * 
     * @param savedInstanceState
     *            Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A restored instance takes its tab from saved state and skips scheme parsing, so
        // schemeValue stays null for the handleScheme call further down.
        if(savedInstanceState != null) {
            tabIndex = savedInstanceState.getInt("currentTab");
        } else {
            // Default tab; the push and launch-extra block below may overwrite it.
            tabIndex = 4;
            // Only the first non-empty extra is used, checked in the order shop code, JAN code,
            // room number. Each is removed from the intent after it is read, so later reads of
            // getIntent() no longer see it.
            if(!TextUtils.isEmpty(getIntent().getStringExtra("scheme_shop_code"))) {
                //店舗コード
                schemeType = 1;
                schemeValue = getIntent().getStringExtra("scheme_shop_code");
                getIntent().removeExtra("scheme_shop_code");
            } else if(!TextUtils.isEmpty(getIntent().getStringExtra("scheme_jan_code"))){
                //複数選択JANコード
                schemeType = 2;
                schemeValue = getIntent().getStringExtra("scheme_jan_code");
                getIntent().removeExtra("scheme_jan_code");
            } else if(! TextUtils.isEmpty(getIntent().getStringExtra("scheme_room_no"))) {
                //部屋番号
                schemeType = 3;
                schemeValue = getIntent().getStringExtra("scheme_room_no");
                getIntent().removeExtra("scheme_room_no");
            }
            
            // Each state listener is told whether the launch carried no scheme value: true means
            // none of the three extras was found.
            boolean isSchemeEmpty = TextUtils.isEmpty(schemeValue);
            for (MujiApplication.StateListener listener : MujiApplication.stateListeners) {
                listener.onStateChanged(isSchemeEmpty);
            }
        }
        
        setContentView(R.layout.activity_main);
        
        // 画面遷移設定
        NavHostFragment navHostFragment =
                (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // navController stays null if the host fragment is missing. Every navigate call in this
        // class goes through it.
        if(navHostFragment != null) {
            navController = navHostFragment.getNavController();
        }
        
        //左メニュー設定
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        MainDrawerListener drawerListener = new MainDrawerListener(MainActivity.this);
        drawerLayout.addDrawerListener(drawerListener);

        //下部ナビゲーションメニュー設定
        bottomNavigation = (BottomNavigationView)findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);
        // Stores the controller on the bar under nav_controller_view_tag for code that reads it
        // back from the view.
        bottomNavigation.setTag(R.id.nav_controller_view_tag, navController);
        
        // アプリ起動時プッシュ通知タップ 遷移先指定
        Bundle args = new Bundle();
        // The push "target" extra and "FIRST_BOTTOM_NAVIGATION" are read only while the
        // application's initialized flag is false. When it is true, tabIndex is forced to 4.
        if (! ((MujiApplication)getApplication()).isInitialized) {
            // The extra is a dash-separated id, and its first part picks the destination.
            if (getIntent().hasExtra("target")) {

                String transitionId = getIntent().getStringExtra("target");
                DebugLog.log("[MainActivity]MainActivity. Transition ID:" + transitionId);
                args.putString("target", transitionId);

                // Example: target "3-1" gives prefix "3" and tabIndex 2. "2-2" is changed to
                // prefix "6", which opens the left drawer instead of choosing a tab. A target
                // without a dash uses the whole string as its prefix, and an unknown prefix leaves
                // tabIndex unchanged.
                String idPrefix = transitionId.split("-")[0];
                if (transitionId.equals("2-2")) {
                    idPrefix = "6";
                }
                // The mapping runs in reverse: prefixes 1 to 5 give tab indexes 4 down to 0.
                if ("1".equals(idPrefix)) {
                    tabIndex = 4;
                } else if ("2".equals(idPrefix)) {
                    tabIndex = 3;
                } else if ("3".equals(idPrefix)) {
                    tabIndex = 2;
                } else if ("4".equals(idPrefix)) {
                    tabIndex = 1;
                } else if ("5".equals(idPrefix)) {
                    tabIndex = 0;
                } else if ("6".equals(idPrefix)) {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }

            } else {

                // Without a target, the launch extra names the tab, with 0 as the default.
                tabIndex = getIntent().getIntExtra("FIRST_BOTTOM_NAVIGATION", 0);

            }
        } else {
            tabIndex = 4;
        }
        
        // Initialize side menu
         SideMenuFragment sideMenuFragment = new SideMenuFragment(); 
         // The side menu gets the same args bundle. It holds the push target when one was read
         // above and is empty otherwise.
         sideMenuFragment.setArguments(args);
         FragmentManager supportFragmentManager = getSupportFragmentManager();
         FragmentTransaction transaction = supportFragmentManager.beginTransaction();
         transaction.add(R.id.left_drawer, sideMenuFragment);
         transaction.commit();

        //音声入力UI
        BottomNavigationTab tab = currentTab;
        voiceUiView = findViewById(R.id.mic_fab);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean isVoiceUi = preferences.getBoolean("isVoiceUi", false);
        // At start the voice UI is attached only when the stored flag is on and the static
        // currentTab, whatever was last set or null, is SHOPPING. The flag is then cleared at
        // once, so it does not carry over to the next creation. In every other case the button is
        // hidden.
        if (isVoiceUi && BottomNavigationTab.SHOPPING.equals(tab)) {
            preferences.edit().putBoolean("isVoiceUi", false).commit();
            final NavHostFragment finalNavHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
            // Looking up the host's own container id inside its child manager returns the fragment
            // now shown in the host.
            Fragment fragment = finalNavHostFragment.getChildFragmentManager().findFragmentById(R.id.nav_host_fragment);
            voiceUiView.attachFragment(fragment);
        } else {
            voiceUiView.setVisibility(View.GONE);
        }

        //ヘッダーメニュー初期設定
        ImageButton btn = (ImageButton)findViewById(R.id.actionbar_left_button);
        btn.setImageResource(R.drawable.selector_navi_btn_menu);
        // The restricted listener is chosen when the application reports isInitialized. The same
        // flag forces tabIndex to 4 and makes handleScheme show the version-up dialog.
        btn.setOnClickListener(((MujiApplication)getApplication()).isInitialized ?
                new MenuButtonRestrictedListener(this) : new MenuButtonListener(this));
        
        //ヘッダーバック初期設定
        findViewById(R.id.buttonBack).setOnClickListener(new BackButtonListener(MainActivity.this));
        
        storeLoader = new GiftListRequest(this);
        // onFailure and onError do nothing, so a failed load leaves pendingCount and the menu icon
        // as they were.
        storeLoader.callback = new GiftListRequest.GiftListCallback() {
            @Override public void onFailure(String messageText) {}
            @Override public void onError(int messageId) {
            }
            @Override public void onGiftsLoaded(List<Gift> results, int count) {
                // The count is published app-wide before the listeners run. That way
                // refreshNavButtonIcon sees the new value and shows the marked icon when it is
                // above 0.
                MujiApplication.pendingCount = count;
                for (MujiApplication.ProductListener listener : MujiApplication.productListeners) {
                    listener.onProductsLoaded(results, count);
                }
                refreshNavButtonIcon(MainActivity.this);
            }
        };

        dataLoader = new AccountApi(this);

        favoriteLoader = new GiftListRequest(this);
        // Favorite results continue into favoriteCallback, which moves on to the push settings.
        favoriteLoader.callback = favoriteCallback;
        settingsLoader = new AccountApi(this);
        
        //スキーマハンドル
        handleScheme(schemeType, schemeValue);

        //重要なお知らせバルーン
        Drawable d = getDrawable(R.drawable.icon_close);
        // The close icon is tinted white with SRC_IN, which keeps the drawable's shape and
        // replaces its colors.
        d.setTint(ContextCompat.getColor(this, R.color.white));
        d.setTintMode(PorterDuff.Mode.SRC_IN);
        importantNewsBalloon = findViewById(R.id.important_news_balloon);
        String url = WebUrlUtil.getNotificationUrl(getApplicationContext());
        // Tapping the balloon opens the notification URL, which is resolved once here.
        importantNewsBalloon.setOnClickListener(
                new NewsBalloonClickListener(this, url));
        AppCompatImageView closeButton = importantNewsBalloon.findViewById(
                R.id.important_news_balloon_close_button);
        closeButton.setImageDrawable(d);
        closeButton.setOnClickListener(closeBalloonListener);
        
        //Amazon Pinpoint Init
        final Context context = getApplicationContext();
        // pinpointManager is not set before this point on a new instance, so this block runs on
        // every onCreate. It initializes the mobile client, builds a manager whose app-level
        // opt-out is decided by ContextOptOutProvider, and asks Firebase for the messaging token.
        if(null == pinpointManager) {
            final AWSConfiguration awsConfiguration = new AWSConfiguration(context);
            AWSMobileClient.getInstance().initialize(context, awsConfiguration,
                    new AwsClientCallback(this));

            PinpointConfiguration config = new PinpointConfiguration(context,
                    AWSMobileClient.getInstance()
                    , awsConfiguration
            );

            // オプトアウト判定
            config.withAppLevelOptOutProvider(new ContextOptOutProvider(getApplicationContext()));

            pinpointManager = new PinpointManager(config);

            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                    new FcmTokenListener(this)
            );
        }

        // A session is started for each created activity and stopped in onDestroy.
        final SessionClient sessionClient = pinpointManager.getSessionClient();
        sessionClient.startSession();
        
        //Thread
        Thread thread = new Thread(new Runnable() {
            public void run() {
                final String REGION_MEMBERSHIP = MainActivity.this.getString(R.string.pinpoint_regions);
                // Regions.fromName throws IllegalArgumentException when the resource string is not
                // a known region name.
                Regions regionCognito = Regions.fromName(REGION_MEMBERSHIP);

                //Cognito Init
                String IDENTITY_POOL_ID = MainActivity.this.getApplicationContext().getString(R.string.pinpoint_pool_id);
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(MainActivity.this.getApplicationContext(), IDENTITY_POOL_ID, regionCognito);
                //プッシュ設定状況
                settingsLoader.loadAccount(noticeCallback, false);
            }
        });
        thread.start();
    }

    /**
     * 新しいIntentを受け取った時、スキームデータを処理する
     * 
     * @param intent
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When none of the three extras is present, schemeValue is cleared before handleScheme is
        // called.
        if (intent != null) {
            schemeValue = null;
            // This uses hasExtra, unlike onCreate, so an extra that is present but empty still
            // sets the type and passes an empty value to handleScheme. handleScheme treats that
            // the same as no scheme.
            if(intent.hasExtra("scheme_shop_code")) {
                //店舗コード
                schemeType = 1;
                schemeValue = intent.getStringExtra("scheme_shop_code");
                intent.removeExtra("scheme_shop_code");
            } else if(intent.hasExtra("scheme_jan_code")){
                //複数選択JANコード
                schemeType = 2;
                schemeValue = intent.getStringExtra("scheme_jan_code");
                intent.removeExtra("scheme_jan_code");
            }else if(intent.hasExtra("scheme_room_no")){
                //部屋番号
                schemeType = 3;
                schemeValue = intent.getStringExtra("scheme_room_no");
                intent.removeExtra("scheme_room_no");
            }
            
            // The scheme is handled even for an intent without any of the extras. With a null
            // value that reaches either the notifyVisibilityChanged(false) branch or the
            // version-up branch.
            handleScheme(schemeType, schemeValue);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        //Core SDK Begin
        MobileCore.e(getApplication());
        MobileCore.c(null);
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // isFirst defaults to true, so the first resume only clears it. The version comparison
        // starts on later resumes.
        boolean isFirst = preferences.getBoolean("isFirst", true);
        // versionCode stays 1 if the package lookup fails.
        int versionCode = 1;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if(isFirst) {
            preferences.edit().putBoolean("isFirst", false).commit();
        } else {
            String lastVersionCode =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("lastVersionCode", "");
            if(lastVersionCode == null || lastVersionCode.equals("")) {
                lastVersionCode = "";
            }
            // An empty stored version counts as 1. Example: stored "5" and installed 6 gives
            // oldVersionCode 5 < 6, so the upgrade branch runs. lastVersionCode then becomes "6"
            // below, so the branch runs once per upgrade.
            int oldVersionCode = Integer.parseInt(lastVersionCode.equals("") ? "1" : lastVersionCode);
            if(oldVersionCode < versionCode) {
                //条形码
                String barcode =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("barcodeNo", "");
                if(barcode == null || barcode.equals("")) {
                    barcode = "";
                }
                String auth_key =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("app_auth_key", "");
                if(auth_key == null || auth_key.equals("")) {
                    auth_key = "";
                }
                
                preferences.edit().putString("barcodeNo", barcode).commit();
                preferences.edit().putString("app_auth_key", auth_key).commit();
            }
            
        }
        // Written on every resume, the first one included, so the next comparison uses the current
        // code.
        preferences.edit().putString("lastVersionCode", String.valueOf(versionCode)).commit();
        
        // The icon first reflects the current counts, and storeLoader's callback may refresh it
        // again when its results arrive.
        updateNavButtonIcon();
        storeLoader.load(true);
        // Both loads restart on each resume; AccountLoadCallback is given this activity.
        dataLoader.loadAccount(new AccountLoadCallback(this), false);
        // Registered here and removed at the start of onPause, so the activity is an observer only
        // while it is resumed.
        MujiApplication.observers.add(this);
    }

    @Override
    public void onStart() {
        MujiApplication application = (MujiApplication) getApplication();
        // The app-ready and version work runs only when startedActivityCount is 0, read before
        // super.onStart.
        if (application.startedActivityCount == 0) {
            application.onAppReady();
            if (((MujiApplication) getApplication()).isInitialized) {
                // When the application is initialized, the version-up dialog is shown 500 ms later
                // instead of running the version check. showVersionUpDialog skips a second dialog
                // while one tagged "VersionUpDialogFragment" exists, so one already shown from
                // handleScheme is not added twice.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showVersionUpDialog();
                    }
                }, 500L);
            } else {
                new VersionCheckApi(getApplicationContext(), new VersionCheckCallback(this)).fetchPage();
            }
        }
        super.onStart();
        try {
            // A failure to install or update the security provider is ignored, and start
            // continues.
            ProviderInstaller.installIfNeeded(this);
        } catch (Exception e) {
        }
        // Image cache entries are cleared on every start.
        CacheManager.clearType(this, CacheManager.CacheType.IMAGE, false);
    }

    @Override
    public void onPause() {
        MujiApplication.observers.remove(this);
        //Core SDK Pause
        Core core = MobileCore.a;
        // With no core instance set, only an error is logged and no pause event is sent. Otherwise
        // an event named "LifecyclePause" carrying action "pause" is built and handed on.
        if (core == null) {
            Log.a("MobileCore", "Failed to pause lifecycle session (%s)",
                    "Context must be set before calling SDK methods");
        } else {
            EventData eventData = new EventData();
            eventData.n("action", "pause");
            Event.Builder builder = new Event.Builder("LifecyclePause", EventType.n, EventSource.f);
            builder.b();
            builder.a.g = eventData;
            Event event = builder.a();
            core.b.f(event);
        }
        
        // Any open tips dialog of the voice view is dismissed and its reference dropped before the
        // activity pauses.
        VoiceUIView voiceUiView = this.voiceUiView;
        if (voiceUiView != null) {
            DialogFragment dialog = voiceUiView.tipsFragment;
            if (dialog != null) {
                dialog.dismiss();
                voiceUiView.tipsFragment = null;
            }
        }
        
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
    /**
     * onSaveInstanceStateイベント。Activityセーブ時に呼び出される。
     * 
     * @param outState
     *            Bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves tabIndex, not currentTab, under the "currentTab" key, which is where onCreate
        // reads it back from.
        outState.putInt("currentTab", tabIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the session started in onCreate, where pinpointManager is assigned on every new
        // instance.
        pinpointManager.getSessionClient().stopSession();
    }

    /*========================================================================
     * Override Methods
     *========================================================================*/

    /**
     * Return current screen name when display screen. (Screen Tracking)
     * 
     * @return The name of the current screen.
     */
    @Override
    public String getScreenName() {
        return "";
    }

    /**
     * AlertDialogのボタン押下時に呼び出される。
     * 
     * 商品カタログのURLを開く
     * 
     * @param requestCode
     *            呼び出し元の画面を判別するためのコード
     * @param which
     *            AlertDialogのボタン押下
     */
    @Override
    public void onButtonClicked(int requestCode, int which) {
        // requestCode and which are not read, so any button of any alert routed here opens the
        // catalog.
        Context context = getApplicationContext();
        StringBuilder buf = new StringBuilder();
        if (context == null) {
            throw new IllegalArgumentException("parameter context must to be set");
        }
        // The URL is the domain, the location path and the catalog path joined with no separators,
        // so each part must carry its own slashes.
        buf.append(context.getString(R.string.url_gcm_mng_domain));
        buf.append(WebUrlUtil.getLocationPath(context));
        buf.append(context.getString(R.string.product_catalog_url));
        
        Uri uri = Uri.parse(buf.toString());
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(activityIntent);
    }

    @Override
    public void onAlertDismissed() {

    }

    @Override
    public void onVersionUpDismissed() {

    }


    /**
     * onActivityResultイベント。Activityリザルト発生時に呼び出される。
     * 
     * 遷移先画面でタブ切替が発生する場合に呼び出されるメソッド
     * 現在のタブに応じて切替先のタブを決定する
     * 
     * @param requestCode
     *            RequestCode
     * @param resultCode
     *            ResultCode 設定先画面で設定完了した場合のみ切替指定が起こる
     * @param data
     *            Intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // RESULT_CANCELED falls through to super. The other values are
        // custom result codes and must stay distinct from each other.
        if(resultCode == RESULT_CANCELED) {

        } else if(resultCode == SetResult.SET.getResult()) {
            // SET refreshes the voice UI for the current tab and returns without calling super.
            updateVoiceUi(currentTab);
            return;
                    
        } else if(resultCode == SetResult.UN_SET.getResult()) {
            return;
            
        } else if(resultCode == ClickResult.CLICK.getResult()) {
            // CLICK moves to the favorite tab unless it is already current. The switch is posted
            // 100 ms later on a handler of the calling thread and reads currentTab when it runs.
            if (! BottomNavigationTab.FAVORITE.equals(currentTab)) {
                final Handler handler = new Handler();

                handler.postDelayed(new Runnable(){
                    public void run(){
                        // Each case uses the action that leaves the current tab's destination.
                        // Index 2 is ruled out by the check above, and any other index only
                        // updates the tab state.
                        switch (currentTab.getIndex()) {
                            case 0:
                                navController.navigate(R.id.action_my_shop_fragment_to_favorite_fragment
                                    , new Bundle(), null);
                                break;
                            case 1:
                                navController.navigate(R.id.action_shopping_fragment_to_favorite_fragment
                                    , new Bundle(), null);
                                break;
                            case 3:
                                // Before leaving the membership card tab, its fragment's surface
                                // cover is made visible. The fragment is found as the primary
                                // navigation fragment of the first fragment in the activity's
                                // manager.
                                MembershipCardFragment membershipCardFragment = (MembershipCardFragment)
                                        getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getPrimaryNavigationFragment();
                                membershipCardFragment.setSurfaceCoverVisible(true);
                                navController.navigate(R.id.action_membership_card_fragment_to_favorite_fragment
                                        , new Bundle(), null);
                                break;
                        }
                        currentTab = BottomNavigationTab.FAVORITE;
                        // Item 2 matches FAVORITE's index, so the bar marks the tab the navigation
                        // moved to.
                        bottomNavigation.getMenu().getItem(2).setChecked(true);
                    }
                }, 100);
            }
            return;

        } else if(resultCode == ShopSearchFragment.RESULT_CODE_SHOP_FOLLOW) {
            // After a shop follow, if the visible fragment is a MyShopFragment, it drops its
            // stored ids, reloads its shops and refreshes its adapter. Other fragments are left
            // alone, and the result still reaches super.
            NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment);
            Fragment fragment = navHostFragment.getChildFragmentManager()
                .findFragmentById(R.id.nav_host_fragment);
            if (fragment instanceof MyShopFragment) {
                MyShopFragment myShopFragment = (MyShopFragment) fragment;
                List<String> shopCodes = myShopFragment.storeIds;
                // The list is cleared only when it is non-empty, which also skips a null list.
                if (shopCodes != null && shopCodes.size() > 0) {
                    myShopFragment.storeIds.clear();
                }
                myShopFragment.reloadShops();
                myShopFragment.adapter.update();
            }

        } else if(resultCode == RESULT_ACCOUNT_RESTORED) {
            // An account restore removes both cached push flags. loadPushSettings, reached again
            // through noticeCallback and favoriteCallback, then fetches them through
            // PushStatusApi.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            preferences.edit().remove("remindPush").commit();

            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            preferences.edit().remove("campaignPush").commit();
            
            settingsLoader.loadAccount(noticeCallback, false);
            
            // Next, the membership card tab is selected after 100 ms unless it is already current.
            // Each case passes a null target, as the bottom bar does.
            if (! BottomNavigationTab.MEMBERSHIP_CARD.equals(currentTab)) {
                final Handler handler = new Handler();
                
                handler.postDelayed(new Runnable(){
                    public void run(){
                        Bundle bundle;
                        switch (currentTab.getIndex()) {
                            case 0:
                                bundle = new Bundle();
                                bundle.putString("target", null);
                                navController.navigate(
                                    R.id.action_my_shop_fragment_to_membership_card_fragment,
                                    bundle, null);
                                break;
                            case 1:
                                bundle = new Bundle();
                                bundle.putString("target", null);
                                navController.navigate(
                                    R.id.action_gift_and_salon_fragment_to_membership_card_fragment,
                                    bundle, null);
                                break;
                            case 2:
                                bundle = new Bundle();
                                bundle.putString("target", null);
                                navController.navigate(
                                    R.id.action_favorite_fragment_to_membership_card_fragment,
                                    bundle, null);
                                break;
                        }
                        currentTab = BottomNavigationTab.MEMBERSHIP_CARD;
                        // Item 3 matches MEMBERSHIP_CARD's index.
                        bottomNavigation.getMenu().getItem(3).setChecked(true);
                    }
                }, 100);
            }
        }
        
        // The SET, UN_SET and CLICK branches return before this call; every other path ends here.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * 下部ナビゲーションメニュー選択時のListener
     */
    public BottomNavigationView.OnNavigationItemSelectedListener navigationListener =
            new BottomNavigationView.OnNavigationItemSelectedListener() {
        
        @Override
        public boolean onNavigationItemSelected(final MenuItem item) {
            // Every tab change hides the voice UI first, and only the shopping case shows it again
            // through updateVoiceUi.
            voiceUiView.setVisibility(View.GONE);

            switch (item.getItemId()) {
                case R.id.action_my_shop:
                    // Reselecting My Shop scrolls its list to the top instead of navigating, when
                    // the host's first child is a MyShopFragment.
                    if (BottomNavigationTab.MY_SHOP.equals(currentTab)) {
                        Fragment fragment = ((NavHostFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.nav_host_fragment)).getChildFragmentManager()
                            .getFragments().get(0);
                        if (fragment instanceof MyShopFragment) {
                            ((MyShopFragment)fragment).scrollToTop();
                        }
                    } else {
                        currentTab = BottomNavigationTab.MY_SHOP;
                        navController.navigate(
                            R.id.action_gift_and_salon_fragment_to_my_shop_fragment,
                            new Bundle(), null);
                    }
                    break;
                    
                case R.id.action_shopping:
                    currentTab = BottomNavigationTab.SHOPPING;
                    navController.navigate(
                        R.id.action_gift_and_salon_fragment_to_shopping_fragment, new Bundle(), null);

                    // Called after currentTab is set, so the SHOPPING check in updateVoiceUi sees
                    // the new tab.
                    updateVoiceUi(currentTab);
                    break;
                    
                case R.id.action_favorite:
                    currentTab = BottomNavigationTab.FAVORITE;
                    navController.navigate(
                        R.id.action_gift_and_salon_fragment_to_favorite_fragment, new Bundle(), null);
                    break;
                    
                case R.id.action_membership_card:
                    currentTab = BottomNavigationTab.MEMBERSHIP_CARD;
                    Bundle bundle = new Bundle();
                    // A null target is passed explicitly, the same as in the membership card
                    // navigation in onActivityResult.
                    bundle.putString("target", null);
                    navController.navigate(
                        R.id.action_gift_and_salon_fragment_to_membership_card_fragment,
                        bundle, null);
                    break;
            }
            // Returning true lets the bar mark the item as selected for every id, including ids
            // not handled above.
            return true;
        }
    };

    /**
     * 会員詳細情報取得Callback
     */
    public ResponseCallback noticeCallback = new ResponseCallback() {
        // Every outcome sets mainInfo and starts the favorites load, so the chain continues either
        // way. On failure or error the cached account from settingsLoader is used.
        @Override
        public void onSuccess(JSONObject jsonData) {
            mainInfo = new Account(jsonData);

            favoriteLoader.load(true);
        }
        
        public void onFailure(String messageText) {
            mainInfo = settingsLoader.loadCachedAccount();

            favoriteLoader.load(true);
        }
        
        public void onError(int messageId) {
            mainInfo = settingsLoader.loadCachedAccount();

            favoriteLoader.load(true);
        }
    };
    
    /**
     * お気に入り店舗取得Callback
     */
    public GiftListRequest.GiftListCallback favoriteCallback = new GiftListRequest.GiftListCallback() {
        // Every outcome continues to loadPushSettings. Failures leave favoriteStores null rather
        // than an empty list.
        @Override
        public void onGiftsLoaded(List<Gift> results, int count) {
            favoriteStores = results;
            
            loadPushSettings(MainActivity.this);
        }
        
        @Override
        public void onError(int messageId) {
            favoriteStores = null;
            
            loadPushSettings(MainActivity.this);
        }
        
        @Override
        public void onFailure(String message) {
            favoriteStores = null;
            
            loadPushSettings(MainActivity.this);
        }
    };

    /**
     * メンテナンス状況確認Callback
     */
    public PagedLoader.LoadListener maintenanceCallback = new PagedLoader.LoadListener() {
        @Override
        public void onError(int messageId) {
            // isLoading is cleared on every outcome.
            isLoading = false;
        }

        @Override
        public void onFail(PagedLoader<?> api) {
            isLoading = false;
        }

        @Override
        public void onSuccess(JSONObject jsonData) {
            try {
                // The code comes from "resultCode", else from "result", else it is 0. Only 40001
                // leads to the maintenance check, which uses the config list held by
                // versionCheckApi.
                int resultCode = jsonData.has("resultCode") ? jsonData.getInt("resultCode")
                        : jsonData.has("result") ? jsonData.getInt("result") : 0;
                if (resultCode == 40001) {
                    GeneralList generalList = versionCheckApi.findConfigList();
                    if (generalList != null) {
                        List<GeneralItem> items = generalList.items;
                        if (items != null && items.size() > 0) {
                            for (int i = 0; i < items.size(); i++) {
                                // Every item with code "maintenance" starts MaintenanceActivity and
                                // finishes this activity.
                                if (items.get(i).code.equals("maintenance")) {
                                    startActivity(MaintenanceActivity.newIntent(getApplication(),
                                            items.get(i)));
                                    finish();
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
            }
            // Also reached when the JSON read throws, so isLoading is cleared even for a malformed
            // result.
            isLoading = false;
        }
    };

    /**
     * The cached flags are used only when both remindPush and campaignPush are non-empty; they are
     * then copied to the activity and sendSessionEvent runs at once. If either is missing, a new
     * PushStatusApi fetches the settings and pushCallback takes over. Example: remindPush "1" with
     * an empty campaignPush skips the cache and fetches.
     */
    public static void loadPushSettings(MainActivity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        String remindPush = preferences.getString("remindPush", "");
        if (remindPush == null || remindPush.equals("")) {
            remindPush = "";
        }

        if (!remindPush.isEmpty()) {
            String campaignPush = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("campaignPush", "");
            if (campaignPush == null || campaignPush.equals("")) {
                campaignPush = "";
            }
            if (!campaignPush.isEmpty()) {

                // Reads the same keys again; after the checks above both are non-empty, so the two
                // codes receive the stored strings.
                remindPush = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("remindPush", "");
                if (remindPush != null && !remindPush.equals("")) {
                    activity.remindPushCode = remindPush;
                } else {
                    activity.remindPushCode = "";
                }

                campaignPush = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("campaignPush", "");
                if (campaignPush != null && !campaignPush.equals("")) {
                    activity.campaignPushCode = campaignPush;
                } else {
                    activity.campaignPushCode = "";
                }

                activity.sendSessionEvent();
                return;
            }
        }

        // Stored on the activity so pushCallback can call savePushStatus on the same loader.
        activity.pushLoader = new PushStatusApi(activity.getApplicationContext());
        activity.pushLoader.fetchPushStatus(activity.pushCallback);
    }


    /** プッシュ通知設定取得Callback */
    public ResponseCallback pushCallback = new ResponseCallback() {
        
        @Override
        public void onSuccess(JSONObject jsonData) {
            // On success the flags are saved through the loader and in preferences, where
            // loadPushSettings finds them next time, then copied to the codes sendSessionEvent
            // reads.
            pushSettings = new NotifySettings(jsonData);
            pushLoader.savePushStatus(pushSettings);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
            preferences.edit().putString("remindPush", pushSettings.remindFlag).commit();

            preferences = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
            preferences.edit().putString("campaignPush", pushSettings.campaignFlag).commit();

            remindPushCode = pushSettings.remindFlag;
            campaignPushCode = pushSettings.campaignFlag;

            sendSessionEvent();
        }
        
        @Override
        public void onFailure(String message) {
            // On failure both codes become "0", which sendSessionEvent turns into true for both
            // flags.
            remindPushCode = "0";
            campaignPushCode = "0";

            sendSessionEvent();
        }
        
        @Override
        public void onError(int messageId) {
            remindPushCode = "0";
            campaignPushCode = "0";

            sendSessionEvent();
        }
     };

     public View.OnClickListener closeBalloonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides the balloon for this activity and records the dismissal in balloonDismissed.
            importantNewsBalloon.setVisibility(View.GONE);
            balloonDismissed = true;
        }
    };
    
    /**
     * Builds the Pinpoint endpoint profile from the account, the favorite stores and the two push
     * codes, where "0" becomes true and anything else false. Example: remind "1" and campaign "0"
     * give false and true. Nothing happens when pinpointManager is null.
     */
    public final void sendSessionEvent() {
        if(null != pinpointManager) {
            new EndpointProfileBuilder().buildEndpointProfile(getApplicationContext(),
                    pinpointManager, mainInfo, favoriteStores,
                    remindPushCode.equals("0") ? true:false,
                    campaignPushCode.equals("0") ? true:false);
        } else {
        }
    }

    /**
     * 音声入力UIの表示切替
     */
    public final void updateVoiceUi(BottomNavigationTab currentTab) {
        // The parameter, not the static field, is checked. The button is shown and attached to the
        // fragment now in the host only when isVoiceUi is on and the tab is SHOPPING. Unlike
        // onCreate, the stored flag is left as it is.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean isVoiceUi = preferences.getBoolean("isVoiceUi", false);
        if (isVoiceUi && BottomNavigationTab.SHOPPING.equals(currentTab)) {
            voiceUiView.setVisibility(View.VISIBLE);
            final NavHostFragment finalNavHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
            Fragment fragment = finalNavHostFragment.getChildFragmentManager().findFragmentById(R.id.nav_host_fragment);
            voiceUiView.attachFragment(fragment);
        } else {
            voiceUiView.setVisibility(View.GONE);
        }
    }

    /**
     * 左メニューボタンのアイコンを更新する
     */
    public final void updateNavButtonIcon() {
        int id = R.drawable.selector_navi_btn_menu;
        // The marked icon is used while any of pendingCount, retryCount or errorCount is above 0.
        // Otherwise the plain icon comes back once all three are 0.
        if (MujiApplication.pendingCount > 0 ||
                MujiApplication.retryCount > 0 || MujiApplication.errorCount > 0) {
            id = R.drawable.selector_navi_btn_menu_ex;
        }
        ImageButton btn = (ImageButton)findViewById(R.id.actionbar_left_button);
        btn.setImageResource(id);
    }
    /**
     * Delegates to updateNavButtonIcon on the given activity, as storeLoader's callback does.
     */
    public static void refreshNavButtonIcon(MainActivity activity) {
        activity.updateNavButtonIcon();
    }

    /**
     * スキームからのアクセス処理
     * 
     * @param type スキームのタイプ
     * @param value スキームの値     
     */
    public final void handleScheme(int type, String value) {
        
        // The checks run in order. An initialized application shows the version-up dialog and
        // ignores the scheme. An empty value only reports visibility false. Otherwise the type
        // picks shop follow (1), multiple-choice products (2) or hotel key (3), and any other type
        // does nothing.
        if (((MujiApplication)getApplication()).isInitialized) {
            showVersionUpDialog();

        } else if (TextUtils.isEmpty(value)) {
            MujiApplication.notifyVisibilityChanged(false);

        } else if (type == 1) {
            final String schemeValue = value;
            final FavoriteStoreApi favoriteStoreApi = new FavoriteStoreApi(getApplicationContext());
            // The shop is added to favorites first. Its detail page opens afterwards on every
            // outcome, with an error message only when the add did not succeed.
            favoriteStoreApi.addFavoriteStore(schemeValue,
                    new ResponseCallback() {
                
                @Override
                public void onSuccess(JSONObject jsonData) {
                    FavoriteStore favoriteStore = new FavoriteStore();
                    favoriteStore.shopCode = schemeValue;
                    
                    // On success the shop is put at the front of the cached list if absent, the
                    // API cache file is deleted, and each entry in favoriteStoreApi.items is
                    // cached again.
                    List<FavoriteStore> stores = favoriteStoreApi.loadCachedItems();
    
                    FavoriteStore s = null;
                    // Entries are matched by shopCode, so a shop already in the list is not added
                    // twice.
                    for (FavoriteStore store : stores) {
                        if (store.shopCode.equals(favoriteStore.shopCode)) {
                            s = store;
                            break;
                        }
                    }
    
                    if (s == null) {
                        stores.add(0 , favoriteStore);
                    }
                    
                    String filePath = CacheManager.getCachedPath(
                            favoriteStoreApi.ownContext, favoriteStoreApi.cacheKey(),
                            CacheManager.CacheType.API);
                    File file = new File(filePath);
                    if (file.exists()) {
                        file.delete();
                    }

                    for (Object item : favoriteStoreApi.items) {
                        favoriteStoreApi.cacheItem((JsonModel) item);
                    }
    
                    openStoreWebView(null);
                }
                
                @Override
                public void onFailure(String message) {
                    openStoreWebView(getString(R.string.follow_error));
                }
                
                @Override
                public void onError(int messageId) {
                    // Error id 301 selects the following_store_error text; any other id gets the
                    // generic follow_error.
                    openStoreWebView(getString(
                            messageId == 301
                                    ? R.string.following_store_error
                                    : R.string.follow_error));
                }
                
                private void openStoreWebView(String errorMessage) {
                    startActivity(WebViewActivity.newShopDetailIntent(
                            getApplicationContext(), schemeValue, true, errorMessage));
                }
            });
        }else if(type == 2){
            // Type 2 passes the value to the multiple-choice product web view, with the last two
            // arguments null.
            startActivity(WebViewActivity.newMultipleChoiceProductIntent(
                    getApplicationContext(), value, null, null));
            
        }else if(type == 3){
            // Type 3 opens HotelKeyFragment inside ModalActivity, passing the class as the
            // fragmentClass extra and the value under "RoomNo".
            Bundle bundle = new Bundle();
            bundle.putString("RoomNo", value);
            
            Intent intent = new Intent(this, ModalActivity.class);
            intent.putExtra("fragmentClass", HotelKeyFragment.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }
    
    public void showVersionUpDialog() {
        // The tag lookup stops a second dialog from being added while one is present. The dialog
        // cannot be dismissed with back or an outside tap.
        if(getSupportFragmentManager().findFragmentByTag("VersionUpDialogFragment") == null) {
            VersionUpDialogFragment dialog = new VersionUpDialogFragment();
            dialog.setCancelable(false);

            dialog.show(getSupportFragmentManager(), "VersionUpDialogFragment");
        }
    }

    public void setProgressVisible(boolean isVisible) {
        View v = findViewById(R.id.mainProgressView);
        // Returns without doing anything when the layout has no progress view.
        if (v == null) {
            return;
        }
        
        if (isVisible) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onNavigateUp() {
        // With a single destination entry, up restarts the task at a parent destination (the
        // deep-link task stack) instead of popping; otherwise it is an ordinary pop.
        return navController.navigateUp();
    }


    @Override
    public void onBackPressed() {
        

      int orientation = getResources().getConfiguration().orientation;
      // In landscape the back press is ignored completely: the drawer does not close, no fragment
      // is asked and the activity does not finish.
      if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        return;
      }

      DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
      if (drawerLayout.isDrawerOpen(Gravity.START)) {
          // 左メニュー表示中であれば左メニューを閉じる。
          drawerLayout.closeDrawer(Gravity.START);
      } else {
          // 左メニューを表示していない場合、アプリを終了する。

          Fragment fragment = ((NavHostFragment) getSupportFragmentManager()
                  .findFragmentById(R.id.nav_host_fragment))
                  .getChildFragmentManager()
                  .findFragmentById(R.id.nav_host_fragment);
          // The current fragment gets the first chance through BackPressHandler. The activity
          // finishes only if the fragment is not a handler or reports the press as unhandled.
          // super.onBackPressed is never called here.
          if (!(fragment instanceof BackPressHandler) ||
                  !((BackPressHandler)fragment).handleBackPressed()) {
              finish();
          }
      }
    }
}
