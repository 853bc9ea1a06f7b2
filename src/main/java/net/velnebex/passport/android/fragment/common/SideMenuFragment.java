/*
 * Fills the navigation drawer's menu: the account header, notices, coupons, shop search, settings,
 * account recovery and support. Each entry opens a web page or a fragment hosted in ModalActivity,
 * then closes the drawer after a short delay. While resumed, the fragment sits in two
 * application-wide listener lists, receiving coupon counts through onProductsLoaded and notice
 * counts through onDimensionChanged, and it leaves both lists in onPause. refreshUserInfo fills
 * the header from the cached account and also sets the notice badge. A "target" argument can jump
 * straight to the purchase or reservation history page when the view is created.
 */
package net.velnebex.passport.android.fragment.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.api.AccountApi;
import app.image.ImageLoader;
import app.model.Account;
import app.model.Gift;
import app.ui.common.BitmapLoadListener;
import app.ui.common.SideMenuClassListener;
import app.ui.common.SideMenuRequestListener;
import app.ui.common.SideMenuUrlListener;
import app.page.WebUrlUtil;

import app.util.DebugLog;

import java.util.List;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.other.CouponFragment;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.hamburger.AccountRecoveryFragment;
import net.velnebex.passport.android.view.fragment.hamburger.AppSettingsFragment;
import net.velnebex.passport.android.view.fragment.hamburger.MyPageFragment;
import net.velnebex.passport.android.view.fragment.hamburger.SupportFragment;
import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

/**
 * サイドメニュー
 */
public class SideMenuFragment extends Fragment implements
        MujiApplication.ProductListener,
        MujiApplication.DimensionListener {

    /**
     * The last account read from the cache by refreshUserInfo; null when no account is cached.
     */
    public Account userInfo;
    /**
     * Spinner handed to BitmapLoadListener, together with the icon view, while the user icon
     * loads.
     */
    public ProgressBar userImageProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.side_menu, container, false);

        // タップした時(アカウント情報)
        view.findViewById(R.id.user_information_area).setOnClickListener(new SideMenuClassListener(this, MyPageFragment.class));
        view.findViewById(R.id.user_information_area).setOnClickListener(myPageClickListener);

        userImageProgress = (ProgressBar) view.findViewById(R.id.user_image_loading);

        // タップした時（お知らせ）
        View infoAreaView = view.findViewById(R.id.information_area);
        // The notification URL is resolved once, when the view is created, and the listener keeps
        // that value.
        String newsUrl = WebUrlUtil.getNotificationUrl(getContext());
        infoAreaView.setOnClickListener(new SideMenuUrlListener(this, newsUrl));
        // ニュース未読マーク
        ImageView informationImage = (ImageView) view.findViewById(R.id.informationImageView);
        // The unread mark starts hidden; refreshUserInfo shows it when the account has at least
        // one unread important news item.
        informationImage.setVisibility(View.INVISIBLE);

        // タップした時（クーポン）
        view.findViewById(R.id.coupon_area).setOnClickListener(new SideMenuClassListener(this, CouponFragment.class));

        // 店舗検索
        view.findViewById(R.id.shop_search_button).setOnClickListener(shopSearchClickListener);

        // アプリ設定
        view.findViewById(R.id.app_settings_button).setOnClickListener(new SideMenuRequestListener(this, AppSettingsFragment.class, MainActivity.SetResult.UN_SET.getResult()));
        // アカウント復元
        view.findViewById(R.id.restore_account_button).setOnClickListener(new SideMenuRequestListener(this, AccountRecoveryFragment.class, MainActivity.REQUEST_ACCOUNT_RECOVERY));
        // サポートボタン
        view.findViewById(R.id.support_button).setOnClickListener(new SideMenuClassListener(this, SupportFragment.class));

        // 表示する画面の指定を反映する
        if (getArguments().containsKey("target")) {
            // A non-empty target is removed once read, so a later onCreateView with the same
            // arguments does not jump again. An empty target is left in place but matches neither
            // case.
            String target = getArguments().getString("target");
            if (!TextUtils.isEmpty(target)) {
                // 先に消しておく
                getArguments().remove("target");
            }
            DebugLog.log("[SideMenuFragment] Transition ID:" + target);
            // Only "6-1" and "6-2" cause a jump; any other value is logged and ignored.
            if ("6-1".equals(target)) {
                // 購入履歴へ送る
                DebugLog.log("[SideMenuFragment] show purchase history.");
                String purchUrl = WebUrlUtil.getPurchaseHistoryUrl(getContext());
                Intent activity = WebViewActivity.newWebViewIntent(getContext(), purchUrl, null, null);
                getContext().startActivity(activity);
            } else if ("6-2".equals(target)) {
                // 予約履歴へ送る
                DebugLog.log("[SideMenuFragment] show reservation history.");
                // The reservation history URL is built from the corporate domain and order history
                // path strings, while purchase history has its own helper.
                String reservUrl = WebUrlUtil.getDomainUrl(getContext(), getString(R.string.url_corporate_domain), getString(R.string.url_order_history));
                Intent activity = WebViewActivity.newWebViewIntent(getContext(), reservUrl, null, null);
                getContext().startActivity(activity);
            }
        }

        return view;
    }

    // タップした時(アカウント情報)
    public View.OnClickListener myPageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent i = new Intent(getActivity(), ModalActivity.class);
            i.putExtra("fragmentClass", MyPageFragment.class);
            // The request code comes from ClickResult.CLICK, so the returned result can be
            // matched to this tap.
            startActivityForResult(i, MainActivity.ClickResult.CLICK.getResult());
            // The drawer is closed through the delayed path, the same as every other entry.
            closeDrawerWithClick(SideMenuFragment.this);
        }
    };

    /**
     * 店舗検索
     */
    public View.OnClickListener shopSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent i = new Intent(getActivity(), ModalActivity.class);
            i.putExtra("fragmentClass", ShopSearchFragment.class);
            // REQUEST_SHOP_SEARCH lets the returned result be matched to this entry.
            startActivityForResult(i, MainActivity.REQUEST_SHOP_SEARCH);
            closeDrawerWithClick(SideMenuFragment.this);
        }
    };

    @Override
    public void onResume() {
        // Each add here is paired with a remove in onPause, so the application-wide lists hold
        // this fragment only between resume and pause.
        super.onResume();

        // 更新通知を受ける
        MujiApplication.productListeners.add(this);

        // クーポン件数をセットする
        updateCouponCount(MujiApplication.pendingCount);

        // 件数変更の通知を受ける
        MujiApplication.dimensionListeners.add(this);

        // 利用データを再読み込み
        refreshUserInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        // 通知の受信を解除する
        MujiApplication.productListeners.remove(this);
        MujiApplication.dimensionListeners.remove(this);
    }

    /* ユーザー情報 */

    public final void refreshUserInfo() {
        // Reads only the cached account, with no request. It is called from onResume and
        // onDimensionChanged.
        AccountApi apiClient = new AccountApi(getActivity());
        // With no cached account, only the name falls back to the no-data string; the icon, unread
        // mark and notice count keep their previous state.
        userInfo = apiClient.loadCachedAccount();
        if (userInfo != null) {
            // ユーザー名（未設定の場合は代替文字列）
            TextView nameTextView = (TextView) getView().findViewById(R.id.user_name_text_view);//会員名
            Context applicationContext = getActivity().getApplicationContext();
            String userName = userInfo.nickName;
            // A null or empty nickname both show the no-data string.
            nameTextView.setText(userName != null && !userName.equals("")
                    ? userInfo.nickName : applicationContext.getString(R.string.no_date_string));

            ///// ユーザーのトップ画像
            // ユーザーのトップ画像がないor取得できなかった時などはデフォルトのアイコンを表示
            if (getView() != null) {
                ImageView userIconImage = (ImageView) getView().findViewById(R.id.user_icon_image_view);

                ImageLoader.displayImage(getActivity(),
                        userInfo.userIconImage,
                        androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.idcard_default_icon),
                        userIconImage,
                        null,
                        -1);

                ImageLoader.displayImageWithOptions(getContext(),
                        userInfo.userIconImage,
                        getContext().getDrawable(R.drawable.idcard_default_icon),
                        userIconImage,
                        null,
                        -1,
                        -1,
                        new BitmapLoadListener(this, userIconImage, userImageProgress),
                        true);
            }

            if (getView() != null) {
                ImageView uncheckedImageView = (ImageView) getView().findViewById(R.id.informationImageView);
                // The mark is shown for one or more unread important items. The notice count is
                // then recomputed as the application-wide retry count plus this unread number.
                uncheckedImageView.setVisibility(userInfo != null && userInfo.unreadImportantNews >= 1 ?
                        View.VISIBLE : View.INVISIBLE);
            }
            // 件数情報の更新
            updateInfoCount(MujiApplication.retryCount, userInfo.unreadImportantNews);

        } else {
            // ユーザー名
            TextView nameTextView = (TextView) getView().findViewById(R.id.user_name_text_view);//会員名
            nameTextView.setText(getString(R.string.no_date_string));
        }
    }

    /* ユーティリティ */

    public static void openWebPage(SideMenuFragment f, String url) {
        // Opens the page in WebViewActivity using the fragment's context, then closes the drawer
        // after the delay.
        Intent activity = WebViewActivity.newWebViewIntent(f.getContext(), url, null, null);
        f.getContext().startActivity(activity);

        f.closeDrawerDelayed();
    }

    /**
     * Expects no result; startModalForResult below is the variant that does.
     */
    public static void startModal(SideMenuFragment f, Class activityClass) {

        Intent i = new Intent(f.getActivity(), ModalActivity.class);
        i.putExtra("fragmentClass", activityClass);
        f.startActivity(i);

        f.closeDrawerDelayed();
    }

    /**
     * The third argument is used as the request code for startActivityForResult.
     */
    public static void startModalForResult(SideMenuFragment f, Class activityClass, int result) {
        Intent i = new Intent(f.getActivity(), ModalActivity.class);
        i.putExtra("fragmentClass", activityClass);
        f.startActivityForResult(i, result);

        f.closeDrawerDelayed();
    }

    /**
     * ドロワーを閉じる
     */
    public static void closeDrawerWithClick(SideMenuFragment f) {
        // Only delegates, so every tap closes the drawer after the same delay.
        f.closeDrawerDelayed();
    }

    /**
     * クーポン表示の更新
     */
    public final void updateCouponCount(int pendingCount) {

        if (getView() == null) {
            // 非表示時には更新しない
            return;
        }

        TextView couponCount = (TextView) getView().findViewById(R.id.coupon_count);
        // Example: 0 hides the badge, and 3 shows it with the text "3".
        couponCount.setText(String.valueOf(pendingCount));
        couponCount.setVisibility(pendingCount == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * お知らせ件数の更新
     */
    public final void updateInfoCount(int syncError, int newsError) {

        if (getView() == null) {
            // 非表示時には更新しない
            return;
        }

        TextView infomationCount = (TextView) getView().findViewById(R.id.infomation_count);
        // Shows the sum of both counts, hiding the badge only when both are zero; for example, 2
        // and 1 show "3".
        infomationCount.setText(String.valueOf(syncError + newsError));
        infomationCount.setVisibility(syncError == 0 && newsError == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onProductsLoaded(List<Gift> coupons, int pendingCount) {

        updateCouponCount(pendingCount);
    }

    /**
     * The count is first set from the given numbers. When an account is cached, refreshUserInfo
     * then overwrites it with the retry count plus the cached unread number, so that second value
     * is the one shown.
     */
    @Override
    public void onDimensionChanged(int syncErrorCount, int newsErrorCount) {

        // お知らせ情報の同期
        updateInfoCount(syncErrorCount, newsErrorCount);

        // 重要なお知らせかどうかのために情報更新
        refreshUserInfo();
    }

    /**
     * ドロワーを閉じる
     */
    public final void closeDrawerDelayed() {

        // Posts the close 100 ms later through a Handler bound to the calling thread's looper; the
        // callers here are click handlers on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // アクティビティがない場合は何もしない
                if (getActivity() == null) {
                    return;
                }

                // The host activity must be a MainActivity for this cast to succeed.
                MainActivity main = (MainActivity) getActivity();
                DrawerLayout drawerLayout = main.drawerLayout;
                boolean isOpen = false;
                if (drawerLayout != null) {
                    // The same gravity value is used to check and to close, and the drawer is
                    // closed only if it is open.
                    if (drawerLayout.isDrawerOpen(3)) {
                        isOpen = true;
                    }
                }
                // 開いている場合のみ閉じる
                if (isOpen) {
                    DrawerLayout openedLayout = main.drawerLayout;
                    if (openedLayout != null) {
                        openedLayout.closeDrawer(3);
                    }
                }
            }
        }, 100);
    }
}
