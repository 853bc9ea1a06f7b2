/*
 * Lists the user's fitting and alteration records, fetched through a paged request, in a ListView.
 * onCreate builds the loader with loaderListener and an empty item list, and onViewCreated shows
 * the loading indicator and fetches the page. On success the listener swaps in the loader's cached
 * items and a new adapter. updateListState then hides the indicator and shows either the list
 * background or the no-item message. Failures show a network alert whose retry, request code -100,
 * resets the view and fetches again, while server errors update the state without telling the
 * user.
 */
package net.velnebex.passport.android.fragment.other;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.api.HemmingSettingListRequest;
import app.api.PagedLoader;
import app.model.PurchaseRecord;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.dialog.NetworkAlertDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;

import org.json.JSONObject;

/**
 * フィッティング，直し登録一覧
 */
public class HemmingSettingListFragment extends MujiBaseFragment
        implements NetworkAlertDialogFragment.NetworkDialogListener {

    /**
     * 一覧
     */
    public HemmingSettingListRequest loader;
    public List<PurchaseRecord> items;
    
    public View rootView;

    public ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 親クラスの処理
        super.onCreate(savedInstanceState);

        // 読み込み設定
        loader = new HemmingSettingListRequest(getContext());
        loader.listener = loaderListener;
        // Starting with an empty list lets updateListState count items even when a load fails
        // before any success.
        items = new ArrayList<PurchaseRecord>();
    }
            
    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {

        // View
        rootView = inflator.inflate(R.layout.hemming_setting_list, container, false);

        // ListView
        listView = (ListView)rootView.findViewById(R.id.hemming_setting_list_list_view);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 読み込みの開始
        rootView.findViewById(R.id.hemming_setting_list_loading).setVisibility(View.VISIBLE);
        // The loading indicator stays visible until a listener callback runs updateListState.
        loader.fetchPage();
    }

    public class HemmingSettingAdapter extends BaseAdapter {
        public List<PurchaseRecord> items = null;
        public LayoutInflater inflater = null;

        public HemmingSettingAdapter(Context context, List<PurchaseRecord> items){
            this.items = items;
            this.inflater = (LayoutInflater)context.getSystemService("layout_inflater");
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean isEnabled (int position){
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the ListView offers one; every field below is set on each
            // call, so no recycled text is left behind.
            View view = convertView;
            if(view == null){
                // Inflated without a parent, so the row root's XML layout params are not applied
                // to the list.
                view = inflater.inflate(R.layout.line_hemming_setting, null);
            }

            PurchaseRecord item = items.get(position);

            TextView materialName = (TextView)view.findViewById(R.id.hemming_setting_list_item_material_name);
            materialName.setText(item.materialName);

            TextView date = (TextView)view.findViewById(R.id.hemming_setting_list_item_date);
            // tradeDate must hold at least eight characters, read as four year digits, two month
            // digits and two day digits: "ABCDEFGH..." becomes "ABCD/EF/GH". A shorter string
            // throws StringIndexOutOfBoundsException.
            String d = item.tradeDate.substring(0, 8);
            d = d.substring(0,4) + '/' + d.substring(4,6) + '/' + d.substring(6,8);
            date.setText(d);

            TextView name = (TextView)view.findViewById(R.id.hemming_setting_list_item_name);
            name.setText( item.itemName );

            TextView mesRight = (TextView)view.findViewById(R.id.hemming_setting_list_item_measurement_right);
            double mrd = item.measurementRight;
            String mr;
            // Whole measurements drop the decimal part and all others keep one decimal: 12.0 shows
            // "12", 12.5 shows "12.5" and 12.34 shows "12.3". The one-decimal form uses the
            // default locale's decimal separator.
            if( (int)mrd == mrd ){
                mr = getString(R.string.hemming_setting_list_item_measurement_right, String.format("%d",(int)mrd));
            }else{
                mr = getString(R.string.hemming_setting_list_item_measurement_right, String.format("%.1f",mrd));
            }
            mesRight.setText(mr);

            TextView mesLeft = (TextView)view.findViewById(R.id.hemming_setting_list_item_measurement_left);
            double mld = item.measurementLeft;
            String ml;
            // The left measurement follows the same whole-or-one-decimal rule as the right one.
            if( (int)mld == mld ){
                ml = getString(R.string.hemming_setting_list_item_measurement_left, String.format("%d",(int)mld));
            }else{
                ml = getString(R.string.hemming_setting_list_item_measurement_left, String.format("%.1f",mld));
            }
            mesLeft.setText(ml);

            TextView work = (TextView)view.findViewById(R.id.hemming_setting_list_item_work_name);
            work.setText(getString(R.string.hemming_setting_list_item_work_name, item.workName));

            return view;
        }
    }
    
    /**
     * 一覧の読み込みデリゲート
     */
    public PagedLoader.LoadListener loaderListener = new PagedLoader.LoadListener() {
        
        @Override
        public void onSuccess(JSONObject result) {
            // デバッグログ出力

            items = loader.loadCachedItems();
            if (getActivity() == null) {
                return;
            }

            // 一覧表示の初期化
            HemmingSettingAdapter adapter =
                    new HemmingSettingAdapter(getActivity().getApplicationContext(), items);
            listView.setAdapter(adapter);
            // A new adapter over the application context is built on every successful load.
            adapter.notifyDataSetChanged();

            updateListState(HemmingSettingListFragment.this);
            rootView.findViewById(R.id.hemming_setting_list_loading).setVisibility(View.INVISIBLE);
        }
        
        @Override
        public void onFail(PagedLoader<?> pager) {
            // デバッグログ出力

            updateListState(HemmingSettingListFragment.this);
            // The alert is keyed by the pager's cache key.
            showNetworkAlertIfMissing( pager.cacheKey() );
        }
        
        @Override
        public void onError(int errorCode) {
            // デバッグログ出力

            updateListState(HemmingSettingListFragment.this);
            // エラーを通知せずに終了
        }
        
    };

    /**
     * Shows the no-item message exactly when items is empty and the gray background otherwise;
     * items must be non-null, which onCreate ensures.
     */
    public static void updateListState(HemmingSettingListFragment owner){
        owner.rootView.findViewById(R.id.hemming_setting_list_loading).setVisibility(View.GONE);

        if( owner.rootView != null ){
            if(owner.items.size() > 0){
                owner.rootView.findViewById(R.id.hemming_setting_list_no_item_message).setVisibility(View.GONE);
                owner.rootView.findViewById(R.id.hemming_setting_list_gray_background).setVisibility(View.VISIBLE);
            } else {
                owner.rootView.findViewById(R.id.hemming_setting_list_no_item_message).setVisibility(View.VISIBLE);
                owner.rootView.findViewById(R.id.hemming_setting_list_gray_background).setVisibility(View.GONE);
            }
        }
    }


    //////////////////////////////////////////////////////////////////////////////
    // ダイアログ連携処理
    //////////////////////////////////////////////////////////////////////////////
    
    @Override
    public void onDialogResult(int requestCode, int resultCode, int number, Bundle data) {
        // ネットワークエラーダイアログの場合
        if (requestCode == -100) {

            // 読み直し
            rootView.findViewById(R.id.hemming_setting_list_loading).setVisibility(View.VISIBLE);
            // Before refetching, the view returns to its loading look: indicator shown, background
            // visible and empty message hidden.
            if( rootView != null ) {
                rootView.findViewById(R.id.hemming_setting_list_gray_background).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.hemming_setting_list_no_item_message).setVisibility(View.GONE);
            }
            loader.fetchPage();
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // viewセットアップ
    //////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPortraitReady(){
        // レイアウト設定
        hideActionBar();
        setActionBarTitle( getString(R.string.hemming_setting_list_title) );
        showBackButton();
    }

}
