/*
 * Asks the lock service to receive the key for one room over BLE, then waits on this screen for
 * the outcome. The room comes from the "RoomNo" argument and is sent with the request in
 * startScan. startScan runs on each onCreateView and again on resume after a pause; onPause stops
 * the scan through the manager and records that it did so. onAuthResult opens the key info screen
 * on result 0 and goes back otherwise, and the cancel and back controls stop the scan before going
 * back.
 */
package net.velnebex.passport.android.fragment.hotelKey;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ble.BleManager;

import vendor.lock.sdk.client.ServiceClient;

import com.google.android.material.button.MaterialButton;

import net.velnebex.passport.android.fi.R;

public class HotelKeyReceiveFragment extends HotelKeyBaseFragment implements View.OnClickListener {

    // ログ用tag
    public static final String TAG3 = HotelKeyReceiveFragment.class.getSimpleName();

    // View
    public View rootView = null;
    public ImageView imageView;
    public TextView descriptionLabel;
    public MaterialButton cancelButton;

    // パラメータ
    public Integer roomNo;
    public BleManager keyManager;
    /**
     * Set by onPause and cleared by startScan, so onResume restarts the scan only after a pause
     * and not on the first resume that follows onCreateView.
     */
    private boolean scanPaused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 部屋番号を取得
        roomNo = getArguments().getInt("RoomNo");

        // ホテルキー管理を取得
        this.keyManager = bleManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        // スキャン開始
        startScan();

        // View取得
        rootView = inflator.inflate(R.layout.hotel_key_receive, container, false);

        // 背景
        rootView.setBackgroundColor(getResources().getColor(R.color.white));

        descriptionLabel = (TextView)rootView.findViewById(R.id.hotelKeyDescriptionLabel);
        descriptionLabel.setText(R.string.hotel_key_receive_description);

        // Image
        imageView = (ImageView)rootView.findViewById(R.id.hotelKeyImageView);
        imageView.setImageResource(R.drawable.hotel_key_auth);

        // キャンセルボタン
        cancelButton = (MaterialButton)rootView.findViewById(R.id.hotelKeyRecvCancelButton);
        cancelButton.setText(R.string.hotel_key_button_cancel);
        cancelButton.setOnClickListener(this);

        return rootView;
    }

    private void startScan() {
        scanPaused = false;
        ServiceClient client = keyManager.bleClient;
        // Unboxes the room number into a long, so the room extra is stored as a long value.
        long room = roomNo;
        Intent intent = new Intent();
        // Sends an explicit intent to a service class named by string within the client's
        // application context; the action and extras together with the client's serial make up the
        // receive request.
        intent.setClassName(client.context.getApplicationContext(), "com.zallania.alv2core.ble.Alv2Service");
        intent.setAction("action_recv");
        intent.putExtra("ext_rssi_th", -70);
        intent.putExtra("ext_scan_timeout", 5000);
        intent.putExtra("ext_recv_room", room);
        intent.putExtra("ext_serial", client.serial);
        // The scan starts before the view is inflated, and again on every onCreateView, e.g. when
        // coming back from the back stack, and on resume after a pause.
        client.context.startService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // スキャン再開
        if (scanPaused) {
            startScan();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // スキャン停止
        keyManager.stopScan();
        scanPaused = true;
    }

    @Override
    public void onPortraitReady() {
        // レイアウト設定
        hideActionBar();
        showBackButton();

        // 戻るボタン
        getActivity().findViewById( R.id.buttonBack ).setOnClickListener( this );

        // タイトルラベル名
        setActionBarTitle(getString(R.string.hotel_key_title));
    }

    /**
     * Any non-zero result counts as a failure and returns to the previous screen.
     */
    @Override
    public void onAuthResult(int result) {
        // 成功時
        if (result == 0) {
            // Fragment変更
            openFragment(new HotelKeyInfoFragment(), null, null, null);
        } else {
            // 失敗時
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onClick(View view){
        switch(view.getId()){
            case R.id.actionbar_left_button:
            case R.id.buttonBack:
            case R.id.hotelKeyRecvCancelButton:
                // Stops scanning before leaving so the receive request does not outlive this
                // screen; onPause stops it again as the fragment goes away.
                keyManager.stopScan();
                getActivity().onBackPressed();
                break;
            default:
                break;
        }
    }
}
