/*
 * Screen that runs hotel-key authentication over Bluetooth and shows its outcome. onResume reloads
 * the entries of the BleManager created by the base class. It then starts authentication, or opens
 * the room-number input screen when no entry exists. The result arrives later through
 * onAuthResult, fed by the base class's broadcast receiver, which switches the text, image and
 * buttons between success and failure. Cancel, back and pause stop the scan; retry restarts
 * authentication and resets the view to its waiting state.
 */
package net.velnebex.passport.android.fragment.hotelKey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ble.BleManager;

import com.google.android.material.button.MaterialButton;

import net.velnebex.passport.android.fi.R;

public class HotelKeyAuthFragment extends HotelKeyBaseFragment implements View.OnClickListener {

    public static final String TAG = HotelKeyAuthFragment.class.getSimpleName();

    public View rootView = null;
    /**
     * Second name for the base class's bleManager; both fields refer to the same object.
     */
    public BleManager authController;
    public TextView descriptionLabel;
    public ImageView resultImage;
    public TextView failTipLabel;
    public MaterialButton cancelButton;
    public MaterialButton retryButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come after super.onCreate, which creates bleManager; before that call the field is
        // null.
        this.authController = this.bleManager;
    }

    @Override
    public void onResume() {
        // super.onResume registers the result receiver before startAuth runs below, so results
        // from that run can reach onAuthResult.
        super.onResume();

        this.authController.reloadEntries();

        boolean hasEntry = this.authController.latestEntry != null;

        // After the reload, a null latestEntry means there is nothing to authenticate with, so the
        // user is sent to enter a room number instead.
        if (!hasEntry) {
            HotelKeyFragment topFragment = new HotelKeyFragment();

            this.openFragment(topFragment, null, null, null);
        } else {
            this.authController.startAuth();
        }
    }

    @Override
    public void onPortraitReady() {
        this.hideActionBar();
        this.showBackButton();
        // buttonBack belongs to the activity's layout, not this fragment's, so it is looked up
        // through the activity.
        this.getActivity().findViewById(R.id.buttonBack).setOnClickListener(this);
        this.setActionBarTitle(this.getString(R.string.hotel_key_title));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.hotel_key_auth, container, false);
        this.rootView.setBackgroundColor(this.getResources().getColor(R.color.white));

        this.descriptionLabel = this.rootView.findViewById(R.id.hotelKeyDescriptionLabel);
        this.descriptionLabel.setText(R.string.hotel_key_auth_description);

        this.resultImage = this.rootView.findViewById(R.id.hotelKeyAuthImageView);
        this.resultImage.setImageResource(R.drawable.hotel_key_auth);

        this.failTipLabel = this.rootView.findViewById(R.id.hotelKeyAuthFailTipLabel);
        // INVISIBLE rather than GONE keeps the tip's space reserved, so the layout does not shift
        // when a failure shows it.
        this.failTipLabel.setVisibility(View.INVISIBLE);

        this.cancelButton = this.rootView.findViewById(R.id.hotelKeyAuthCancelButton);
        this.cancelButton.setText(R.string.hotel_key_button_cancel);
        this.cancelButton.setOnClickListener(this);

        this.retryButton = this.rootView.findViewById(R.id.hotelKeyAuthRetryButton);
        this.retryButton.setText(R.string.hotel_key_button_retry);
        this.retryButton.setVisibility(View.INVISIBLE);
        this.retryButton.setOnClickListener(this);

        return this.rootView;
    }

    @Override
    public void onAuthResult(int result) {
        // 0 is success. Any other value is failure, including -1, which the base receiver passes
        // when the broadcast lacks a result extra.
        if (result == 0) {
            this.descriptionLabel.setText(R.string.hotel_key_auth_success_description);
            this.resultImage.setImageResource(R.drawable.hotel_key_auth_success);
            this.failTipLabel.setVisibility(View.INVISIBLE);
            this.cancelButton.setText(R.string.hotel_key_button_complete);
            this.cancelButton.setVisibility(View.VISIBLE);
            this.retryButton.setVisibility(View.INVISIBLE);
        } else {
            this.descriptionLabel.setText(R.string.hotel_key_auth_fail_description);
            this.resultImage.setImageResource(R.drawable.hotel_key_auth_fail);
            this.failTipLabel.setVisibility(View.VISIBLE);
            this.cancelButton.setText(R.string.hotel_key_button_cancel);
            this.cancelButton.setVisibility(View.VISIBLE);
            this.retryButton.setText(R.string.hotel_key_button_retry);
            this.retryButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionbar_left_button:
            case R.id.buttonBack:
            case R.id.hotelKeyAuthCancelButton:
                // The scan is stopped before leaving, so it does not keep running once this screen
                // is gone.
                this.authController.stopScan();
                this.getActivity().onBackPressed();
                break;
            case R.id.hotelKeyAuthRetryButton:
                // Authentication restarts first; the view updates then restore the waiting state
                // that onCreateView sets up.
                this.authController.startAuth();

                this.descriptionLabel.setText(R.string.hotel_key_auth_description);
                this.resultImage.setImageResource(R.drawable.hotel_key_auth);
                this.failTipLabel.setVisibility(View.INVISIBLE);
                this.cancelButton.setText(R.string.hotel_key_button_cancel);
                this.cancelButton.setVisibility(View.VISIBLE);
                this.retryButton.setText(R.string.hotel_key_button_retry);
                this.retryButton.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scan stops whenever the screen pauses. onResume starts authentication again if an
        // entry still exists, and the base class unregisters the receiver in its own onPause.
        this.authController.stopScan();
    }
}
