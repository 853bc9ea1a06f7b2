/*
 * Room-number entry screen that checks Bluetooth and permissions before opening the key-receive
 * screen. validateRoomNumber runs the checks in order: adapter enabled, permissions granted, field
 * non-empty, at most four characters, parses as an int. It stops at the first failure with a
 * snackbar, a permission request or a field error. The receive button and the return from the
 * Bluetooth enable dialog both call it, and on success open HotelKeyReceiveFragment with the value
 * under "RoomNo". A room number passed in the arguments is filled in and submitted once when the
 * screen resumes.
 */
package net.velnebex.passport.android.fragment.hotelKey;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.viewutil.CustomEditText;

public class HotelKeyFragment extends HotelKeyBaseFragment implements View.OnClickListener {

    public View rootView = null;
    public TextView descriptionLabel;
    public CustomEditText roomNoEditText;
    public TextInputLayout roomNoLayout;
    /**
     * Set only by a successful parse and read only after validateRoomNumber returns true, so it is
     * non-null when unboxed into the Bundle.
     */
    public Integer roomNoValue;
    public MaterialButton receiveButton;

    /**
     * Room number handed in through the arguments. onResume consumes it once and then clears it.
     */
    public String roomNumber;

    @Override
    public void onPortraitReady() {
        this.hideActionBar();
        this.showBackButton();
        this.getActivity().findViewById(R.id.buttonBack).setOnClickListener(this);
        this.setActionBarTitle(this.getString(R.string.hotel_key_title));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.hotel_key_top, container, false);
        this.rootView.setBackgroundColor(this.getResources().getColor(R.color.white));

        this.descriptionLabel = this.rootView.findViewById(R.id.hotelKeyDescriptionLabel);
        this.descriptionLabel.setText(R.string.hotel_key_input_description);

        this.roomNoLayout = this.rootView.findViewById(R.id.hotelKeyRoomNoInputLayout);

        this.roomNoEditText = this.rootView.findViewById(R.id.hotelKeyRoomNoEditText);
        // The decimal flag lets the keyboard offer a point. Input such as "12.5" then fails
        // Integer.parseInt and shows the number error.
        this.roomNoEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        InputFilter[] filterArray = new InputFilter[1];
        // Caps input at 4 characters, the same limit the validation enforces and formats into its
        // error messages.
        filterArray[0] = new InputFilter.LengthFilter(4);
        this.roomNoEditText.setFilters(filterArray);

        this.receiveButton = this.rootView.findViewById(R.id.hotelKeyReceiveButton);
        this.receiveButton.setOnClickListener(this);

        return this.rootView;
    }

    @Override
    public void onBluetoothEnabled() {
        // Runs after the user accepts the enable dialog. Validation starts over, so permissions
        // and input are still checked before navigating.
        if (this.validateRoomNumber()) {
            Bundle nextFragmentArguments = new Bundle();
            nextFragmentArguments.putInt("RoomNo", this.roomNoValue);

            HotelKeyReceiveFragment receiveFragment = new HotelKeyReceiveFragment();

            this.openFragment(receiveFragment, nextFragmentArguments, null, null);
        }
    }

    public final boolean validateRoomNumber() {
        // Bluetoothが有効になっているか確認
        if (!this.ensureBluetoothEnabled()) {
            // ensureBluetoothEnabled has already opened the enable dialog; this snackbar shows
            // while it is up, and the flow resumes in onBluetoothEnabled.
            Snackbar snackbar =
                    Snackbar.make(getView(), R.string.hotel_key_error_bluetooth_off, Snackbar.LENGTH_SHORT);
            snackbar.show();
            return false;
        }

        // Bluetooth関連パーミッションがGrantedか確認
        String[] permissions = REQUIRED_PERMISSIONS;
        String[] pendingPermissions;

        pendingPermissions = null;
        // Collects every permission not yet granted, skipping null entries; pendingPermissions
        // stays null when all are granted.
        if (permissions != null && permissions.length > 0) {
            ArrayList<String> listPendingPermissions = new ArrayList<String>();
            for (String permission : permissions) {
                if (permission == null) {
                    continue;
                }

                int grantResult = ContextCompat.checkSelfPermission(this.getContext(), permission);
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    listPendingPermissions.add(permission);
                }
            }
            if (listPendingPermissions.size() != 0) {
                pendingPermissions = listPendingPermissions.toArray(new String[listPendingPermissions.size()]);
            }
        }

        boolean bPermissionGranted = true;
        if (pendingPermissions != null) {
            // permissions that need a rationale are requested on their own
            String[] rationalePermissions = null;
            ArrayList<String> listRationalePermissions = new ArrayList<String>();
            for (String permission : pendingPermissions) {
                if (permission != null) {
                    if (this.shouldShowRequestPermissionRationale(permission)) {
                        listRationalePermissions.add(permission);
                    }
                }
            }
            if (listRationalePermissions.size() != 0) {
                rationalePermissions = listRationalePermissions.toArray(new String[listRationalePermissions.size()]);
            }
            // When some permissions need a rationale, only those are requested this time, and the
            // rest are picked up by a later validation. For example, if only location was denied
            // before with a rationale flag, only location is requested now.
            if (rationalePermissions == null) {
                this.pendingPermissions = pendingPermissions;
                this.requestPermissions(pendingPermissions, REQUEST_PERMISSION_BT);
            } else {
                this.pendingPermissions = rationalePermissions;
                this.requestPermissions(rationalePermissions, REQUEST_PERMISSION_BT);
            }
            // Any request means failure for now. Nothing here resumes the flow after the user
            // answers, so the receive button must be tapped again.
            bPermissionGranted = false;
        } else {
            bPermissionGranted = true;
        }

        if (!bPermissionGranted) {
            Snackbar snackbar =
                    Snackbar.make(getView(), R.string.hotel_key_error_bluetooth_off, Snackbar.LENGTH_SHORT);
            snackbar.show();
            return false;
        }

        // 入力された部屋番号の確認
        String roomNoString = this.roomNoEditText.getText().toString();
        // Both length errors are formatted with 4, the same limit as the input filter.
        if (roomNoString.length() == 0) {
            String errorMessage = String.format(
                    this.getContext().getString(R.string.hotel_key_input_error_empty),
                    4);

            this.roomNoLayout.setError(errorMessage);
            return false;
        }

        if (roomNoString.length() > 4) {
            String errorMessage = String.format(
                    this.getContext().getString(R.string.hotel_key_input_error_length),
                    4);

            this.roomNoLayout.setError(errorMessage);
            return false;
        }
        try {
            // Leading zeros are dropped by the parse, so "0012" is sent as 12.
            this.roomNoValue = Integer.parseInt(roomNoString);
        } catch (NumberFormatException e) {
            this.roomNoLayout.setError(this.getContext().getString(R.string.hotel_key_input_error_number));
            return false;
        }

        // Clears any earlier field error once the input is accepted.
        this.roomNoLayout.setError(null);

        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionbar_left_button:
            case R.id.buttonBack:
                // Back closes the whole activity rather than returning to an earlier fragment.
                this.getActivity().finish();
                break;
            case R.id.hotelKeyReceiveButton:
                if (this.validateRoomNumber()) {
                    Bundle nextFragmentArguments = new Bundle();
                    nextFragmentArguments.putInt("RoomNo", this.roomNoValue);

                    HotelKeyReceiveFragment receiveFragment = new HotelKeyReceiveFragment();

                    this.openFragment(receiveFragment, nextFragmentArguments, null, null);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced directly, so this fragment needs an arguments Bundle. A
        // Bundle without "RoomNo" just yields null and no auto-submit.
        this.roomNumber = this.getArguments().getString("RoomNo");
    }

    @Override
    public void onResume() {
        // The field is filled and the receive button clicked before super.onResume. roomNumber is
        // cleared first, so a later resume does not submit again.
        if (this.roomNumber != null && this.roomNumber.length() > 0) {
            this.roomNoEditText.setText(roomNumber);

            this.roomNumber = null;

            this.receiveButton.callOnClick();
        }

        super.onResume();
    }
}
