/*
 * Shows the user's gift coupons in a RecyclerView, loaded through a GiftListRequest. The loader
 * gets loaderListener as its callback in onCreate, starts in onViewCreated and restarts when the
 * network error dialog returns request code -100. Each callback outcome ends in bindCoupons, which
 * rebuilds the list with leading placeholder entries and picks one of two adapters depending on
 * whether any gift arrived; failures and errors also show the network alert. refreshCoupons raises
 * screen brightness, onPause restores it, and each resume records a page view for analytics.
 */
package net.velnebex.passport.android.fragment.other;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.GiftListRequest;
import app.coupon.CouponAdapter;
import app.model.Gift;
import app.model.analytics.AnalyticsParams;
import app.coupon2.CouponCallback;
import app.util.IdentityTracker;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.dialog.NetworkAlertDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;

public class CouponFragment extends MujiBaseFragment
        implements NetworkAlertDialogFragment.NetworkDialogListener
{
    // View
    public View rootView;
    public RecyclerView recyclerView;

    // 一覧
    public List<Gift> coupons;
    public GiftListRequest couponLoader;

    //////////////////////////////////////////////////////////////////////////////
    // ライフサイクル処理
    //////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 親クラス
        super.onCreate(savedInstanceState);

        // 一覧の読み込み設定
        couponLoader = new GiftListRequest(getContext());
        // loaderListener is an instance field initializer, so it is already assigned by the time
        // onCreate runs.
        couponLoader.callback = loaderListener;
    }

    @Override
    public void onResume() {
        // 画面表示を記録
        Context context = this.getContext();
        // An empty parameter set is tracked under the coupon page name before the parent's
        // onResume runs.
        AnalyticsParams analyticsParams = new AnalyticsParams();

        IdentityTracker identityTracker = new IdentityTracker(context);
        identityTracker.trackState(this.getActivity(), getString(R.string.page_name_coupon), analyticsParams);

        // 親クラス
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        // View
        rootView = inflator.inflate(R.layout.coupon_list_fragment, container, false);

        // RecyclerView
        recyclerView = (RecyclerView)rootView.findViewById(R.id.coupon_recycler);

        // 戻る
        return rootView;
    }

    /**
     * Restores the brightness that refreshCoupons raises, so leaving the screen puts it back.
     */
    @Override
    public void onPause() {
        // 親クラス
        super.onPause();

        // 明るさを元に戻す
        resetBrightness();
    }

    @Override
    public void onPortraitReady() {
        // レイアウト設定
        hideActionBar();
        setActionBarTitle( getString( R.string.coupon_list_title ) );
        showBackButton();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 読み込みの開始
        couponLoader.load(true);
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, int number, Bundle data) {
        // ネットワークエラーダイアログの場合
        if (requestCode == -100) {

            // 読み直し
           couponLoader.load(true);
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // 一覧
    //////////////////////////////////////////////////////////////////////////////

    // 読み込み
    public GiftListRequest.GiftListCallback loaderListener = new GiftListRequest.GiftListCallback() {

        @Override
        public void onGiftsLoaded( List<Gift> gifts, int orderCount )
        {
            // デバッグログ出力

            // ビューに反映
            bindCoupons(CouponFragment.this, gifts);
        }

        @Override
        public void onFailure( String details )
        {
            // デバッグログ出力

            List<Gift> nullGifts = new ArrayList<Gift>();
            // An empty list sends bindCoupons into its no-gift branch, so a failed load shows the
            // same placeholder layout as an empty result.
            bindCoupons(CouponFragment.this, nullGifts);

            // The alert is keyed by the full query URL the loader requests, built from its base
            // URL and base parameters.
            showNetworkAlertIfMissing( couponLoader.buildQueryUrl(
                    couponLoader.buildUrl(),
                    couponLoader.createBaseParams()));
        }

        @Override
        public void onError( int errorCode )
        {
            // デバッグログ出力
            List<Gift> nullGifts = new ArrayList<Gift>();
            bindCoupons(CouponFragment.this, nullGifts);
            showNetworkAlertIfMissing( couponLoader.buildQueryUrl(
                    couponLoader.buildUrl(),
                    couponLoader.createBaseParams()));
        }

    };

    // ビュー紐付け
    public static void bindCoupons(CouponFragment owner, List<Gift> giftList){

        // ダミーデータ
        Gift dummy = new Gift();

        // Positions 0 and 1 always hold the same dummy Gift instance, followed by the fetched
        // gifts; with no gifts, a third dummy goes at index 2. Example: three gifts give five
        // entries and CouponAdapter, while null or empty gives three entries and the coupon2
        // CouponAdapter. A new list replaces owner.coupons on every call.
        owner.coupons = new ArrayList<Gift>();

        owner.coupons.add(0, dummy);
        owner.coupons.add(1, dummy);

        if (giftList != null && giftList.size() > 0) {
            for (Gift gift : giftList) {
                // 取得ギフトを追加
                owner.coupons.add(gift);
            }
        } else {
            // ダミーを追加
            owner.coupons.add(2, dummy);
        }

        // 一覧設定
        owner.recyclerView.setHasFixedSize(true);
        // The layout manager and the adapter are both replaced on every bind rather than updated
        // in place.
        owner.recyclerView.setNestedScrollingEnabled(true);
        owner.recyclerView.setLayoutManager(new LinearLayoutManager(owner.getContext()));

        // 取得ギフトが無い場合
        if (giftList == null || giftList.size() == 0) {
            owner.recyclerView.setAdapter(new app.coupon2.CouponAdapter(
                    owner.getContext(),
                    owner.coupons,
                    owner.viewCallback));
        } else {
            owner.recyclerView.setAdapter(new CouponAdapter(
                    owner.getContext(),
                    owner.coupons,
                    owner.viewCallback));
        }

        // ビュー再設定
        owner.recyclerView.getAdapter().notifyDataSetChanged();
    }

    // ビューからの回答
    public CouponCallback viewCallback = new CouponFragmentCallback(this);

    // バーコードタップの通知先(アダプタがキャストして fragment を読む)
    public static class CouponFragmentCallback implements CouponCallback {
        public CouponFragment fragment;

        /**
         * Created by the viewCallback field initializer with the enclosing fragment, so each
         * adapter built in bindCoupons receives the same callback object.
         */
        public CouponFragmentCallback(CouponFragment fragment) {
            this.fragment = fragment;
        }
    }

    // 明るさを最大に
    public static void refreshCoupons(CouponFragment owner)
    {
        // 明るさ
        owner.raiseBrightness();
    }
}
