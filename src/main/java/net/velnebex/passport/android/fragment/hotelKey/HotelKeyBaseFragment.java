/*
 * Shared base for the hotel-key screens. It creates a BleManager per fragment in onCreate and
 * registers a non-exported broadcast receiver while resumed, forwarding two notify types to
 * onAuthResult. It routes the outcome of the Bluetooth enable request and of the permission
 * request to empty hooks that subclasses override, and shows a snackbar on refusal. onResume and
 * onPause must stay paired, because unregisterReceiver throws for a receiver that is not
 * registered.
 */
package net.velnebex.passport.android.fragment.hotelKey;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.ble.BleManager;

import com.google.android.material.snackbar.Snackbar;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;

public class HotelKeyBaseFragment extends MujiBaseFragment {

    public final static String TAG = HotelKeyBaseFragment.class.getSimpleName();


    /**
     * The set HotelKeyFragment.validateRoomNumber checks and requests before a key can be
     * received.
     */
    public final static String REQUIRED_PERMISSIONS[] = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * The two request codes differ, so onActivityResult and onRequestPermissionsResult each react
     * only to their own request.
     */
    protected static final int REQUEST_ENABLE_BT = 1001;
    protected static final int REQUEST_PERMISSION_BT = 1000;

    /**
     * Set by subclasses to the array they last requested; nothing in this class reads it.
     */
    public String[] pendingPermissions;
    public BleManager bleManager;

    public BroadcastReceiver notifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With the -1 defaults, a broadcast without a type matches no case and is ignored. A
            // broadcast without a result reaches onAuthResult as -1, which the auth screen shows
            // as failure.
            int iResultType = intent.getIntExtra("ext_notify_type", -1);

            int iResultCode = intent.getIntExtra("ext_result", -1);

            switch (iResultType) {
                case 101:
                    onAuthResult(iResultCode);
                    break;

                case 100:
                    onAuthResult(iResultCode);
                    break;
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSION_BT) {
            return;
        }
        boolean bErrorPermission = false;
        // The hooks run once per permission, so a three-permission request can call
        // onPermissionGranted up to three times. Any denial shows a single snackbar after the
        // loop. An interrupted request delivers empty arrays, so nothing runs.
        for (int i = 0; i < permissions.length; ++i) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted();
            } else {
                onPermissionDenied();
                bErrorPermission = true;
            }
        }
        if (bErrorPermission) {
            Snackbar snackbar =
                    Snackbar.make(getView(), R.string.hotel_key_error_bluetooth_off, Snackbar.LENGTH_SHORT);
            snackbar.show();
        }

    }

    @Override
    public void onPortraitReady()
    {

    }

    /**
     * When Bluetooth is off, this starts the system enable dialog and returns false. The answer
     * comes back in onActivityResult, which calls onBluetoothEnabled on RESULT_OK and shows the
     * Bluetooth-off snackbar otherwise.
     */
    public boolean ensureBluetoothEnabled() {
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();

        if (!bta.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            this.startActivityForResult(intent, REQUEST_ENABLE_BT);
            return false;
        }

        return true;
    }

    public void onPermissionGranted() {

    }

    public void onPermissionDenied() {

    }

    public void showBluetoothOffError() {
        Snackbar snackbar =
                Snackbar.make(getView(), R.string.hotel_key_error_bluetooth_off, Snackbar.LENGTH_SHORT);
        snackbar.show();
    }

    public void onBluetoothEnabled() {

    }

    public void onAuthResult(int result) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes pass through untouched.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                this.onBluetoothEnabled();
            } else {
                this.showBluetoothOffError();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each fragment instance creates its own manager from the activity, so separate screens do
        // not share one.
        this.bleManager = new BleManager(this.getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        this.getActivity().unregisterReceiver(notifyReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.zallania.miwasppservice.action_notify");
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to this receiver.
        this.getActivity().registerReceiver(notifyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

}
