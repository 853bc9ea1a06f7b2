/*
 * Location consent dialog that records the answer in default SharedPreferences and tells a
 * LocationConfirmListener. Both buttons set isFirstLocationConfirm to false and store
 * locationPermission as true or false. Accepting also opens the system location settings when
 * neither the GPS nor the network provider is enabled. The listener is notified only after both
 * commits, with the target fragment tried first and then the host activity.
 */
package net.velnebex.passport.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import net.velnebex.passport.android.fi.R;

public class LocationConfirmDialigFragment extends BaseDialogFragment {



    public interface LocationConfirmListener {
        abstract void onLocationDenied( int requestCode );
        abstract void onLocationAccepted( int requestCode );
    }

    public static LocationConfirmDialigFragment create(Fragment target, int requestCode) {

        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);

        LocationConfirmDialigFragment fragment = new LocationConfirmDialigFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment(target, requestCode);

        return fragment;
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back press and outside touches are disabled, so the dialog closes through one of its
        // buttons and the preferences get written.
        setCancelable(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.location_confirm_msg));
        builder.setPositiveButton(R.string.yes_string, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // commit writes synchronously; the two flags go through two separate editors on
                // the same preferences, so each is committed on its own.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()
                )
                        .edit();
                editor.putBoolean("isFirstLocationConfirm", false);
                editor.commit();

                SharedPreferences.Editor permissionEditor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()
                )
                        .edit();
                permissionEditor.putBoolean("locationPermission", true);
                permissionEditor.commit();

                // Open the location settings when no location provider is enabled
                LocationManager manager =
                        (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                // Settings open only when both providers are off; for example, GPS off with
                // network on skips the intent.
                if(!(manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))){
                    // This action string is the value of Settings.ACTION_LOCATION_SOURCE_SETTINGS.
                    Intent gpsintent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                    startActivity(gpsintent);
                }

                // The listener runs right after the settings screen is requested, not after the
                // user returns from it.
                int requestCode = getArguments().getInt("requestCode");
                LocationConfirmListener target = null;
                // Target fragment first, then activity, else no callback; the preferences are
                // already saved either way.
                if ( getTargetFragment() != null && getTargetFragment() instanceof LocationConfirmListener ) {
                    target = (LocationConfirmListener) getTargetFragment();
                } else if ( getActivity() != null && getActivity() instanceof LocationConfirmListener ) {
                    target = (LocationConfirmListener) getActivity();
                } else {
                    return;
                }

                target.onLocationAccepted(requestCode);
            }

        });


        // Denying also marks the question as shown, stores false for the permission and opens no
        // settings screen.
        builder.setNegativeButton(R.string.no_permit_string, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()
                )
                        .edit();
                editor.putBoolean("isFirstLocationConfirm", false);
                editor.commit();

                SharedPreferences.Editor permissionEditor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()
                )
                        .edit();
                permissionEditor.putBoolean("locationPermission", false);
                permissionEditor.commit();

                int requestCode = getArguments().getInt("requestCode");

                LocationConfirmListener target = null;
                if ( getTargetFragment() != null && getTargetFragment() instanceof LocationConfirmListener ) {
                    target = (LocationConfirmListener) getTargetFragment();
                } else if ( getActivity() != null && getActivity() instanceof LocationConfirmListener ) {
                    target = (LocationConfirmListener) getActivity();
                } else {
                    return;
                }

                // Reached only after both commits, mirroring the accept path.
                target.onLocationDenied(requestCode);
            }
        });

        return builder.create();

    }

}
