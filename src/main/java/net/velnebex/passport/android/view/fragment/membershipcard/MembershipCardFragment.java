/*
 * Shows a member card screen with a barcode of the stored card number, an animated OpenGL pie
 * chart of the account's miles and an optional coupon button, and routes push-notification targets
 * to related screens. Each onResume starts an account load. Its success, or a cached account after
 * an error, feeds loadMembershipCard, which fills in the barcode and chart data and starts
 * redrawRunnable, which polls every 50 ms until the chart's value reaches the account's total.
 * onViewCreated installs pieChartData as the GL renderer before any render-mode change. The
 * lifecycle callbacks pair chart visibility, a cover view over the GL surface, screen brightness
 * and listener registration.
 */
package net.velnebex.passport.android.view.fragment.membershipcard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.navigation.NavController;

import app.util.DebugLog;

import app.api.AccountApi;
import app.api.FavoriteStoreApi;
import app.api.GiftListRequest;
import app.api.ResponseCallback;
import app.net.api.ApiUrls;
import app.model.Account;
import app.model.Gift;
import app.model.analytics.AnalyticsParams;
import app.ui.common.BackClickListener;
import app.util.IdentityTracker;
import app.page.PageType;
import app.page.WebUrlUtil;
import app.view.PieChartData;
import membership.args.MembershipCardFragmentArgs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.dialog.NetworkAlertDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.fragment.other.CouponFragment;
import net.velnebex.passport.android.view.InnerPieChartContentView;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.helper.CustomNavHostFragment;

import org.json.JSONObject;

/**
 * お会員カード表示Fragment
 *
 */
public class MembershipCardFragment extends MujiBaseFragment
        implements ResponseCallback, MujiApplication.ProductListener, NetworkAlertDialogFragment.NetworkDialogListener, MujiApplication.StateListener,AlertDialogFragment.OnButtonClickListener {
    /**
     * Font asset loaded once per view in onCreateView and applied only to the barcode number text.
     */
    private static final String CN_HELVETICA = "HelveticaNeueLTPro-LtCn.ttf";

    public View rootView;
    public View barcodeLoadingView = null;
    /**
     * Stays null until onSuccess or the cached fallback sets it; loadMembershipCard dereferences
     * it, so each caller invokes it only with a non-null account.
     */
    public Account account = null;
    /**
     * Created in onCreateView and installed as the GL renderer in onViewCreated;
     * loadMembershipCard writes maxValue, pointValue and strokeWidth, while redrawRunnable only
     * reads mileValue and pointValue.
     */
    public PieChartData pieChartData;
    public GiftListRequest apiClient;
    public GLSurfaceView pieChartView;
    public AppCompatButton couponButton;

    /**
     * Null when barcode creation returns nothing, in which case the barcode loading view is shown
     * instead.
     */
    public Bitmap barcodeBitmap;
    /**
     * Replaced with a new instance on every onResume; onStop cancels its request, and
     * onDialogResult reuses it for a retry.
     */
    public AccountApi membershipLoader;
    public Typeface typeface;

    /**
     * The no-argument constructor binds to the looper of the thread that constructs the fragment,
     * so redrawRunnable runs on that thread.
     */
    public Handler handler = new Handler();

    /**
     * Polls the renderer's progress and reposts itself every 50 ms until the drawn value reaches
     * the account's total mileage, updating the overlay text as it goes.
     */
    public Runnable redrawRunnable = new Runnable() {
        @Override
        public void run() {
            // Once the view is gone the runnable returns without reposting, which ends the polling
            // loop.
            if (getView() == null) return;

            // 連続的にLoading Circle(pieChart)を表示するために利用する
            int mileValue = pieChartData.mileValue + pieChartData.pointValue;
            // Render mode drops to on-demand while the overlay is updated and is set back to
            // continuous below.
            pieChartView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            View innerContentArea = getPieChartContentView(getView()).getInnerContentArea();
            // A negative mile value hides the inner overlay. Zero or more shows it, and the 1000
            // ms fade-in runs only on the change from GONE to VISIBLE, not on every tick.
            if (pieChartData.mileValue >= 0) {
                getPieChartContentView(getView()).setCurrentMile(mileValue);
                if (innerContentArea.getVisibility() == View.GONE) {
                    innerContentArea.setVisibility(View.VISIBLE);

                    AlphaAnimation animation = new AlphaAnimation(0, 1);
                    animation.setDuration(1000);
                    innerContentArea.startAnimation(animation);
                }
            } else {
                innerContentArea.setVisibility(View.GONE);
            }

            // renderModeを反映させる
            pieChartView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

            // アニメーション終了処理
            if (handler != null) {
                // Without an account the target is 0, so any non-negative value stops the loop on
                // the first tick.
                int totalMile = account != null ? account.totalMile : 0;
                // Example: with totalMile 1200 and a drawn value of 900 the runnable reposts; once
                // the value reaches 1200 the surface switches to on-demand rendering and polling
                // stops.
                if (mileValue >= totalMile) {
                    // アニメーション終了時、レンダーモードを RENDERMODE_CONTINUOUSLY -> RENDERMODE_WHEN_DIRTY に変更
                    pieChartView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                } else {
                    handler.postDelayed(this, 50);
                }
            }
        }
    };

    /**
     * 会員情報取得
     *
     * @param response JSONObject
     */
    @Override
    public void onSuccess(JSONObject response) {
        // A fresh server response replaces any earlier account before the card is redrawn.
        setLoadingVisible(false);
        account = new Account(response);
        loadMembershipCard();
    }

    /**
     * 会員情報エラー
     *
     * @param errorCode int
     */
    @Override
    public void onError(int errorCode) {
        setLoadingVisible(false);
        // Falls back to the cached account; if there is none, the screen just stays empty with no
        // alert.
        account = membershipLoader.loadCachedAccount();
        if (account != null) {
            loadMembershipCard();
        }
    }

    @Override
    public void onFailure(String errorMessage){
        setLoadingVisible(false);
        // Same fallback as onError, but with no cache the network alert for the account-info URL
        // is shown instead.
        account = membershipLoader.loadCachedAccount();
        if (account != null) {
            loadMembershipCard();
        } else {
            Context context = getContext();
            showNetworkAlertIfMissing(new ApiUrls(context).getAccountInfoUrl());
        }
    }

    /**
     * Toggles the loading ring only while a view exists, so late network callbacks after view
     * destruction do nothing.
     */
    public final void setLoadingVisible(boolean visible) {
        if (getView() != null) {
            getView().findViewById(R.id.loading_ring).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The cover view hides the GL surface; it is shown on back press, onStop and in the logged-out
     * branch of onViewReady, and hidden in portrait onStart.
     */
    public void setSurfaceCoverVisible(boolean visible) {
        if (getView() == null) return;
        getView().findViewById(R.id.surface_view_cover).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public MembershipCardFragment() {
        new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new FavoriteStoreApi(getContext());
        // The gift callback is attached here so it is in place before onViewCreated calls
        // apiClient.load.
        apiClient = new GiftListRequest(getContext());
        apiClient.callback = apiListener;
    }

    /**
     * 初期画面設定
     *
     * @param inflater           LayoutInflater
     * @param container          ViewGroup
     * @param savedInstanceState Bundle
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The loading ring starts visible and stays so until an account callback hides it.
        rootView = inflater.inflate(R.layout.fragment_membership_card, container, false);

        AssetManager assets = getActivity().getAssets();
        typeface = Typeface.createFromAsset(assets, CN_HELVETICA);

        barcodeLoadingView = rootView.findViewById(R.id.membership_card_barcode_loading);

        couponButton = rootView.findViewById(R.id.membership_card_coupon_button);
        View loading = rootView.findViewById(R.id.loading_ring);
        loading.setVisibility(View.VISIBLE);

        pieChartData = new PieChartData();
        pieChartView = rootView.findViewById(R.id.pie_chart_view);

        // On a back-key press the surface is covered and brightness restored before the fragment
        // leaves.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    setSurfaceCoverVisible(true);
                    resetBrightness();
                }
                // Returning false leaves the back key unconsumed, so normal back navigation still
                // happens.
                return false;
            }
        });
        // The root view must be focusable and hold focus to receive key events at all.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        // A "target" argument comes from a push notification and picks a screen to open on top of
        // the card.
        Bundle bundle = getArguments();
        //PUSH通知知用
        if(bundle != null && bundle.containsKey("target")) {
            Bundle arguments = getArguments();
            HashMap<String, Object> argMap = new HashMap<>();
            arguments.setClassLoader(MembershipCardFragmentArgs.class.getClassLoader());
            if (!arguments.containsKey("target")) {
                throw new IllegalArgumentException("Required argument \"target\" is missing and does not have an android:defaultValue");
            }
            argMap.put("target", arguments.getString("target"));
            String encodeData = (String) argMap.get("target");
            DebugLog.log("[MembershipCardFragment]Push target for Membership:" + encodeData);
            if(!TextUtils.isEmpty(encodeData)) {
                // The key is removed once handled, so a later recreation of this view with the
                // same arguments does not open the screen again.
                getArguments().remove("target");
                DebugLog.log("[MembershipCardFragment]pushNotificationShowModal target:" + encodeData);
                // Per the log messages, "1-1" opens notifications, "1-2" the coupon modal, "1-3"
                // mileage history and "1-4" shopping point history; any other value opens nothing.
                if("1-1".equals(encodeData)){
                    DebugLog.log("[MembershipCardFragment]pushNotificationShowModal go next notification.");
                    getContext().startActivity(WebViewActivity.newWebViewIntent(getContext(),
                            WebUrlUtil.getNotificationUrl(getContext()), null, null));
                }else if("1-2".equals(encodeData)){
                    DebugLog.log("[MembershipCardFragment]pushNotificationShowModal go next coupon.");
                    startModalActivity(CouponFragment.class);
                }else if("1-3".equals(encodeData)){
                    DebugLog.log("[MembershipCardFragment]pushNotificationShowModal go next mile history.");
                    getContext().startActivity(WebViewActivity.newWebViewIntent(getContext(),
                            WebUrlUtil.getMileageHistoryUrl(getContext()), null, null));
                }else if("1-4".equals(encodeData)){
                    DebugLog.log("[MembershipCardFragment]pushNotificationShowModal go next shopping point history.");
                    // The point-history URL is built as corporate domain + locale path + history
                    // path.
                    Context urlContext = getContext();
                    StringBuilder urlBuilder = new StringBuilder();
                    if (urlContext == null) {
                        throw new IllegalArgumentException("parameter context must to be set");
                    }
                    urlBuilder.append(urlContext.getString(R.string.url_corporate_domain));
                    urlBuilder.append(WebUrlUtil.getLocalePath(urlContext));
                    urlBuilder.append(urlContext.getString(R.string.url_shopping_point_history));
                    urlBuilder.toString();
                    String pointHistoryUrl = urlBuilder.toString();
                    getContext().startActivity(WebViewActivity.newWebViewIntent(getContext(),
                            pointHistoryUrl, null, null));
                }
            }
        }

        return rootView;
    }

    /**
     * Unregisters from the application's static listener lists and restores brightness before
     * pausing the GL surface, mirroring onResume.
     */
    @Override
    public void onPause() {
        MujiApplication.productListeners.remove(this);
        MujiApplication.stateListeners.remove(this);

        resetBrightness();

        super.onPause();
        pieChartView.onPause();
    }

    /**
     * Logs the page view, hides the activity's progress indicator, holds brightness, resumes the
     * GL surface, registers listeners and then starts an account load. The cast assumes the host
     * activity is MainActivity.
     */
    @Override
    public void onResume() {
        Context context = getContext();
        new IdentityTracker(context).trackState(getActivity(), getString(R.string.page_name_passport), new AnalyticsParams());
        MainActivity activity = (MainActivity) getActivity();
        activity.setProgressVisible(false);
        super.onResume();
        holdBrightness();
        pieChartView.onResume();
        MujiApplication.productListeners.add(this);
        MujiApplication.stateListeners.add(this);
        // A new loader per resume; the false argument is passed through to loadAccount on each
        // call.
        membershipLoader = new AccountApi(getActivity());
        membershipLoader.loadAccount(this, false);
    }

    /**
     * With a session, only the version-up dialog is offered; without one, the surface is covered
     * and the help-contact page is opened through navigation.
     */
    @Override
    public void onViewReady() {
        if (isSessionActive()) {
            if (getActivity() != null && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showVersionUpDialog();
            }
        } else {
            setSurfaceCoverVisible(true);

            // ヘルプ(お問い合わせ)ページのURLを組み立てる
            Context context = getContext();
            StringBuilder urlBuilder = new StringBuilder();
            if (context == null) {
                throw new IllegalArgumentException("parameter context must to be set");
            }
            // The help URL is gcm domain + location path + help-contact path.
            urlBuilder.append(context.getString(R.string.url_gcm_mng_domain));
            urlBuilder.append(WebUrlUtil.getLocationPath(context));
            urlBuilder.append(context.getString(R.string.url_help_contact));
            urlBuilder.toString();
            final String url = urlBuilder.toString();
            NavController navController = ((CustomNavHostFragment) getActivity().getSupportFragmentManager()
                    .findFragmentById(R.id.nav_host_fragment)).getNavController();
            // The resolved page type picks the navigation action; any type not matched falls back
            // to the same other-list action as OtherList.
            int pageType = WebUrlUtil.resolvePageType(getContext(), url);
            if (PageType.ProductDetail.getType() == pageType) {
                HashMap<String, Object> args = new HashMap<>();
                if (url == null) {
                    throw new IllegalArgumentException("Argument \"web_view_url\" is marked as non-null but was passed a null value.");
                }
                args.put("web_view_url", url);
                args.put("share_title", null);
                Bundle navArgs = new Bundle();
                if (args.containsKey("web_view_url")) {
                    navArgs.putString("web_view_url", (String) args.get("web_view_url"));
                }
                if (args.containsKey("share_title")) {
                    navArgs.putString("share_title", (String) args.get("share_title"));
                }
                // Product detail receives the URL with a null share title.
                navController.navigate(R.id.action_membership_card_fragment_to_product_detail_web_view, navArgs, null);
            } else if (PageType.ProductList.getType() == pageType) {
                HashMap<String, Object> args = new HashMap<>();
                if (url == null) {
                    throw new IllegalArgumentException("Argument \"web_view_url\" is marked as non-null but was passed a null value.");
                }
                args.put("web_view_url", url);
                Bundle navArgs = new Bundle();
                if (args.containsKey("web_view_url")) {
                    navArgs.putString("web_view_url", (String) args.get("web_view_url"));
                }
                navController.navigate(R.id.action_membership_card_fragment_to_product_list_web_view, navArgs, null);
            } else if (PageType.OtherDetail.getType() == pageType) {
                HashMap<String, Object> args = new HashMap<>();
                if (url == null) {
                    throw new IllegalArgumentException("Argument \"web_view_url\" is marked as non-null but was passed a null value.");
                }
                args.put("web_view_url", url);
                args.put("share_title", null);
                args.put("share_url", url);
                Bundle navArgs = new Bundle();
                if (args.containsKey("web_view_url")) {
                    navArgs.putString("web_view_url", (String) args.get("web_view_url"));
                }
                if (args.containsKey("share_title")) {
                    navArgs.putString("share_title", (String) args.get("share_title"));
                }
                if (args.containsKey("share_url")) {
                    navArgs.putString("share_url", (String) args.get("share_url"));
                }
                navController.navigate(R.id.action_membership_card_fragment_to_other_detail_web_view, navArgs, null);
            } else if (PageType.OtherList.getType() == pageType) {
                HashMap<String, Object> args = new HashMap<>();
                if (url == null) {
                    throw new IllegalArgumentException("Argument \"web_view_url\" is marked as non-null but was passed a null value.");
                }
                args.put("web_view_url", url);
                Bundle navArgs = new Bundle();
                if (args.containsKey("web_view_url")) {
                    navArgs.putString("web_view_url", (String) args.get("web_view_url"));
                }
                navController.navigate(R.id.action_membership_card_fragment_to_other_list_web_view, navArgs, null);
            } else {
                HashMap<String, Object> args = new HashMap<>();
                if (url == null) {
                    throw new IllegalArgumentException("Argument \"web_view_url\" is marked as non-null but was passed a null value.");
                }
                args.put("web_view_url", url);
                Bundle navArgs = new Bundle();
                if (args.containsKey("web_view_url")) {
                    navArgs.putString("web_view_url", (String) args.get("web_view_url"));
                }
                navController.navigate(R.id.action_membership_card_fragment_to_other_list_web_view, navArgs, null);
            }
        }
    }

    /**
     * GiftListRequestのイベント受け取ります。
     */
    public GiftListRequest.GiftListCallback apiListener = new GiftListRequest.GiftListCallback() {
        // The coupon button is only ever made visible here, so an empty list leaves it hidden and
        // nothing hides it again.
        @Override
        public void onGiftsLoaded(List<Gift> gifts, int numPossessorGifts) {
            if (gifts.size() > 0) {
                couponButton.setVisibility(View.VISIBLE);
            }
        }

        // Gift-list errors and failures are ignored, leaving the coupon button in its current
        // state.
        @Override
        public void onError(int error) {
        }

        @Override
        public void onFailure(String errorMessage) {
        }
    };

    /**
     * Returns null for a null view; callers check getView() first.
     */
    public final InnerPieChartContentView getPieChartContentView(View view) {
        return view == null ? null : (InnerPieChartContentView) view.findViewById(R.id.inner_pie_chart_contents);
    }

    /**
     * Renders the card from account: sets click listeners, passes the account to the chart
     * overlay, formats and draws the barcode, sizes the chart, then schedules the first redraw.
     */
    public final void loadMembershipCard() {
        ConstraintLayout barcodeView = rootView.findViewById(R.id.membership_card_barcode_area);
        // Tapping either the barcode area or the mile area raises screen brightness.
        barcodeView.setOnClickListener(barcodeClickListener);

        ConstraintLayout mileView = rootView.findViewById(R.id.membership_card_mile_area);
        mileView.setOnClickListener(barcodeClickListener);

        if (getView() != null) {
            getPieChartContentView(getView()).setAccount(account);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The card number comes from default shared preferences under "barcodeNo"; a missing value
        // leaves both the number text and the barcode input empty.
        String barcodeNumber = sharedPreferences.getString("barcodeNo", "");

        if (barcodeNumber == null || barcodeNumber.equals("")) {
            barcodeNumber = "";
        }

        // 4桁ごとに空白を入れる
        StringBuilder barcodeBuilder = new StringBuilder();
        // Groups digits in fours with no trailing space: "1234567890" becomes "1234 5678 90", and
        // "12345678" becomes "1234 5678".
        for (int i = 0; i < barcodeNumber.length(); i++) {
            barcodeBuilder.append(barcodeNumber.charAt(i));
            if (((i + 1) % 4 == 0) && (i + 1) != barcodeNumber.length()) {
                barcodeBuilder.append(" ");
            }
        }

        TextView barcode = rootView.findViewById(R.id.membership_card_barcode_number);
        barcode.setTypeface(typeface);
        barcode.setText(barcodeBuilder.toString());

        // レイアウトに合わせて画像リサイズ
        ImageView image = rootView.findViewById(R.id.membership_card_barcode_image);

        // The bitmap is sized from the barcode width and height dimensions; a null result leaves
        // the loading view visible and the image cleared.
        barcodeBitmap = WebUrlUtil.createBarcodeBitmap(barcodeNumber, getResources().getDimensionPixelSize(R.dimen.barcode_image_width),
                getResources().getDimensionPixelSize(R.dimen.barcode_image_height));
        if (barcodeBitmap == null) {
            barcodeLoadingView.setVisibility(View.VISIBLE);
        }
        image.setImageBitmap(barcodeBitmap);

        if (pieChartData != null) {
            // With oldPoint fixed at 0, maxValue equals totalMile and pointValue is 0.
            int oldPoint = 0;
            // マイルとポイントの合計値を設定
            pieChartData.maxValue = account.totalMile + oldPoint;
            pieChartData.pointValue = oldPoint;

            // チャートの幅を設定する
            pieChartData.strokeWidth = (int) ((float) account.totalMile * 2.0f / 1000.0f + 0.5f);
            // Stroke width is totalMile × 2 / 1000 rounded half up, at least 1. Example: 2500
            // gives 5.5 → 5, 1200 gives 2.9 → 2, and 0 gives 0.5 → 0, which is raised to 1.
            if (pieChartData.strokeWidth <= 0) {
                pieChartData.strokeWidth = 1;
            }

            if (getView() != null) {
                // The overlay is sized to the chart's diameter.
                getPieChartContentView(getView()).setViewSize(pieChartData.radius * 2);
            }
        }

        pieChartView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        // The first redraw tick runs 1000 ms after the card is filled in, while the surface
        // renders continuously.
        handler.postDelayed(redrawRunnable, 1000);
        //プッシュ通知取得
        int countPush = account.unreadNotice;
    }

    /**
     * Shared by the barcode and mile areas.
     */
    public View.OnClickListener barcodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            raiseBrightness();
        }
    };

    /**
     * In portrait the GL view is shown and its cover removed. In landscape the GL view is hidden
     * and the cover is left as it was.
     */
    @Override
    public void onStart() {
        super.onStart();
        Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            pieChartView.setVisibility(View.VISIBLE);
            setSurfaceCoverVisible(false);
        } else {
            pieChartView.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels any in-flight account request and covers the surface before stopping.
     */
    @Override
    public void onStop() {
        if (membershipLoader != null) {
            membershipLoader.cancelRequest();
        }
        setSurfaceCoverVisible(true);
        super.onStop();
    }

    /**
     * Cancels the gift-list request started in onViewCreated.
     */
    @Override
    public void onDestroy() {
        // apiClient が null でない場合は 通信中のリクエストをキャンセルします。
        if (apiClient != null) {
            apiClient.cancelRequest();
        }

        super.onDestroy();
    }

    /**
     * Only without an active session are the coupon button wired and gifts requested. The GL setup
     * below runs in every case.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (!isSessionActive()) {
            couponButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startModalActivity(CouponFragment.class);
                }
            });
            apiClient.load(false);
        }
        pieChartView.getHolder().setFormat(PixelFormat.TRANSLUCENT); //setFormatを呼ぶのがポイントらしい
        pieChartView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);  //これはsetFormatを呼んだ後じゃないと意味無いかも
        // GLSurfaceView requires the config chooser before setRenderer and any render mode after
        // it, so this order must hold; later setRenderMode calls in this class depend on the
        // renderer being set here.
        pieChartView.setRenderer(pieChartData);
        pieChartView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);  //とりあえず一回は描いておく
    }

    /**
     * A result with request code -100 shows the loading ring again and retries the account load
     * with the current loader.
     */
    @Override
    public void onDialogResult(int requestCode, int resultCode, int button, Bundle extraData) {
        if (requestCode == -100) {
            setLoadingVisible(true);
            membershipLoader.loadAccount(this, false);
        }
    }

    /**
     * Keeps GL view visibility in step with orientation at runtime, matching onStart.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            pieChartView.setVisibility(View.VISIBLE);
        } else {
            pieChartView.setVisibility(View.GONE);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Product updates from the application listener list are received but take no action here.
     */
    @Override
    public void onProductsLoaded(List<Gift> coupons, int numPossessorCoupons) {
    }

    /**
     * Sets up the action bar: title, left button and a right help-icon button whose click is
     * handled by BackClickListener.
     */
    @Override
    public void onPortraitReady() {
        hideActionBar();

        showLeftButton();

        setActionBarTitle(getString(R.string.membership_card_title));
        ImageButton rightButton = getActivity().findViewById(R.id.actionbar_right_button);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setImageResource(R.drawable.icon_help);
        rightButton.setOnClickListener(new BackClickListener(this));
    }

    /**
     * State changes and dialog button clicks take no action in this fragment.
     */
    @Override
    public void onStateChanged(boolean visible) {

    }

    @Override
    public void onButtonClicked(int dialogId, int which) {

    }
}
