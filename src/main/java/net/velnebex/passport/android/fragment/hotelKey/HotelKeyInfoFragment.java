/*
 * Shows the room number, check-in time and check-out time of the BLE manager's latest hotel key
 * entry as a read-only list, and sends the user on to other screens from it. onCreate copies the
 * manager inherited from the base fragment. onCreateView turns the latest entry into label/value
 * pairs for the inner adapter. onResume reloads entries and opens the key registration screen when
 * no entry remains. The auth button and the Bluetooth-enabled callback both check
 * ensureBluetoothEnabled before opening the auth screen, and the delete path clears every stored
 * key row before returning to registration.
 */
package net.velnebex.passport.android.fragment.hotelKey;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.ble.BleManager;
import app.model.StringPair;

import vendor.lock.sdk.db.DbHelper;
import vendor.lock.sdk.db.KeyRow;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.velnebex.passport.android.fi.R;

public class HotelKeyInfoFragment extends HotelKeyBaseFragment implements View.OnClickListener{
    // View
    public View rootView = null;
    public MaterialButton authButton;
    public MaterialButton deleteButton;

    // ListView
    public List<StringPair> rows;
    public ListView listView;

    // BleManager
    public BleManager keyManager;

    /**
     * Read-only adapter over label/value pairs; each row shows the pair's first string as its
     * title and its second string as its data.
     */
    public class HotelKeyInfoAdapter extends BaseAdapter {

        public List<StringPair> rows;
        public LayoutInflater inflater = null;

        public HotelKeyInfoAdapter(List<StringPair> rows){
            this.rows = rows;
            this.inflater = (LayoutInflater)getActivity().getSystemService("layout_inflater");
        }

        @Override
        public int getCount() {
            return this.rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }


        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Returning false for every position makes the rows neither clickable nor selectable in
         * the ListView.
         */
        @Override
        public boolean isEnabled (int position){
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on each call and convertView is not reused; the list built
            // in onCreateView holds at most three rows.
            View view = inflater.inflate(R.layout.hotel_key_info_row, parent, false);

            TextView title = (TextView)view.findViewById(R.id.hotelKeyInfoTitle);
            title.setText(rows.get(position).first);
            TextView data = (TextView)view.findViewById(R.id.hotelKeyInfoData);
            data.setText(rows.get(position).second);

            return view;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 親クラスの処理
        super.onCreate(savedInstanceState);

        // ホテルキー管理を取得
        keyManager = this.bleManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        // View取得
        rootView = inflator.inflate(R.layout.hotel_key_info, container, false);

        // 背景
        rootView.setBackgroundColor(getResources().getColor(R.color.white));

        // データ取得
        ArrayList<StringPair> list = new ArrayList<>();
        // With no latest entry the list stays empty, and onResume then redirects to the
        // registration screen after reloading entries.
        if (keyManager.latestEntry != null) {
            list.add(new StringPair(keyManager.context.getString(R.string.hotel_key_info_label_roomno),
                    String.format("%d", Long.valueOf(keyManager.latestEntry.room))));
            // Check-in and check-out share one pattern: day and month without zero padding, a
            // four-digit year, a 24-hour hour and zero-padded minutes.
            SimpleDateFormat format = new SimpleDateFormat("d/M/yyyy H:mm", Locale.JAPAN);
            list.add(new StringPair(keyManager.context.getString(R.string.hotel_key_info_label_checkin),
                    format.format(keyManager.latestEntry.checkinTime)));
            list.add(new StringPair(keyManager.context.getString(R.string.hotel_key_info_label_checkout),
                    format.format(keyManager.latestEntry.date)));
        }
        // The rows field and the adapter hold the same list instance.
        rows = list;

        // ListViewセット
        listView = (ListView)rootView.findViewById(R.id.hotelKeyInfoList);
        HotelKeyInfoAdapter adapter = new HotelKeyInfoAdapter(rows);
        listView.setAdapter(adapter);

        // 認証ボタン
        authButton = (MaterialButton)rootView.findViewById(R.id.hotelKeyAuthButton);
        authButton.setText(R.string.hotel_key_button_auth);
        authButton.setOnClickListener(this);

        // 削除ボタン
        deleteButton = (MaterialButton)rootView.findViewById(R.id.hotelKeyDeleteButton);
        deleteButton.setText(R.string.hotel_key_button_delete);
        deleteButton.setOnClickListener(this);

        // 削除ボタンは非表示
        deleteButton.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onResume() {
        // 親クラスの処理
        super.onResume();

        // データを再読み込み
        keyManager.reloadEntries();
        // Checked after reloadEntries, so the redirect reflects the stored rows as they are now,
        // not as they were when onCreateView built the list.
        boolean isEmpty = keyManager.latestEntry == null;

        // データが無い場合はキー登録画面に遷移
        if (isEmpty) {
            openFragment( new HotelKeyFragment(), null, null, null );
        }
    }

    @Override
    public void onClick(View view){
        // IDから処理を選定
        switch (view.getId()) {
            // Both the action bar's left button and the back button wired in onPortraitReady close
            // the whole activity rather than popping this fragment.
            case R.id.actionbar_left_button:
            case R.id.buttonBack:
                getActivity().finish();
                break;

            case R.id.hotelKeyDeleteButton:
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(R.string.hotel_key_delete_dialog_message)
                        .setPositiveButton(R.string.hotel_key_button_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // 全て削除
                                SQLiteOpenHelper helper = new DbHelper(keyManager.context);
                                try {
                                    // Removes all key rows in one call. The finally block closes
                                    // the helper even when opening the writable database or the
                                    // delete throws, and in that case the navigation below is
                                    // skipped.
                                    KeyRow.deleteAll(helper.getWritableDatabase());
                                } finally {
                                    helper.close();
                                }

                                // 鍵未登録画面に遷移
                                Bundle args 				= new Bundle();
                                // An empty Bundle is passed here, whereas the redirect in onResume
                                // passes null arguments.
                                openFragment( new HotelKeyFragment(), args, null, null );
                            }
                        })
                        .setNegativeButton(R.string.hotel_key_button_cancel, null);

                // ダイアログ表示
                dialog.show();
                break;

            case R.id.hotelKeyAuthButton:
                // 起動準備が出来ている場合
                if (ensureBluetoothEnabled()) {
                    // Fragment変更
                    openFragment( new HotelKeyAuthFragment(), null, null, null );
                } else {
                    // Shown when ensureBluetoothEnabled returns false; its message text is
                    // recolored before it is shown.
                    Snackbar snackbar = Snackbar.make(this.getView(), R.string.hotel_key_error_bluetooth_off, Snackbar.LENGTH_SHORT);

                    // SnackBar文字色
                    int textColor = this.getActivity().getResources().getColor(R.color.help_button_base_text);
                    // Reaches the message TextView by casting the snackbar view's first child to
                    // SnackbarContentLayout, which relies on the Material snackbar's internal view
                    // layout.
                    TextView textView = ((SnackbarContentLayout)((ViewGroup)snackbar.getView()).getChildAt(0)).getMessageView();
                    textView.setTextColor(textColor);

                    // スナックバー
                    snackbar.show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Rechecks Bluetooth before opening the auth screen, so a callback that arrives while
     * Bluetooth is still unavailable leaves this screen in place.
     */
    @Override
    public void onBluetoothEnabled(){
        // Bluetoothが有効になった場合
        if (ensureBluetoothEnabled()) {
            // Fragment変更
            openFragment( new HotelKeyAuthFragment(), null, null, null );
        }
    }

    @Override
    public void showBluetoothOffError(){
        // A plain snackbar, without the text recoloring used in onClick.
        Snackbar.make(this.getView(), R.string.hotel_key_error_bluetooth_off, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onPortraitReady() {
        // レイアウト設定
        hideActionBar();
        // The back button belongs to the activity layout, so its listener is set here and routes
        // to the activity-closing case in onClick.
        showBackButton();

        // 戻るボタン
        getActivity().findViewById( R.id.buttonBack ).setOnClickListener( this );

        // タイトルラベル名
        setActionBarTitle(getString(R.string.hotel_key_title));
    }

}
