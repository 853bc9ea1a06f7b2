/*
 * Supplies subclasses with a device location through onLocationResult and falls back to a stored
 * position when it cannot get one. onResume first checks Google Play services and updateMode.
 * While the first-use flag is set it shows LocationConfirmDialigFragment; otherwise it checks the
 * providers and the fine-location permission, and then startLocating arms a 20-second timer and
 * connects a GoogleApiClient. onConnected delivers the last known location and, outside
 * ONLY_CACHE, requests updates for locationListener; each real fix is saved under cacheLatitude
 * and cacheLongitude. Timeout, refusal, disabled providers and connection failure all end in
 * useCachedLocation, which reads those keys back, and onPause stops both the client and the timer.
 */
package net.velnebex.passport.android.fragment.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Timer;
import java.util.TimerTask;

import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.dialog.LocationConfirmDialigFragment;
import net.velnebex.passport.android.fi.R;

public abstract class LocationBaseFragment extends MujiBaseFragment implements LocationConfirmDialigFragment.LocationConfirmListener,
    GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {

    /**
     * One-shot timeout armed by startLocating; a fix in locationListener, a delivered last
     * location in ONLY_CACHE mode, and onPause cancel it.
     */
    public Timer locationTimer;

    /**
     * ALWAYS keeps receiving updates, ONCE disconnects after the first update, ONLY_CACHE uses the
     * last known location and disconnects without requesting updates, and NONE makes onResume skip
     * locating.
     */
    public enum LocationUpdateMode {
        ALWAYS,
        ONCE,
        ONLY_CACHE,
        NONE
    }

    public LocationUpdateMode updateMode = LocationUpdateMode.ALWAYS;
    /**
     * When false, the last known location found in onConnected is still written to the cache but
     * is not passed to onLocationResult.
     */
    public boolean useLastKnownLocation = true;
    /**
     * When true, the timeout also hides the progress bar and shows an error alert after the cached
     * fallback.
     */
    public boolean showErrorOnTimeout = false;
    public ProgressBar progressBar;
    public GoogleApiClient apiClient;
    public int playServicesStatus = 0;
    /**
     * Bound to the looper of the thread that builds the fragment; the timeout task posts here so
     * its work runs there rather than on the Timer's background thread.
     */
    public Handler handler = new Handler();
    /**
     * Limits the system permission prompt to one request per fragment instance; later calls
     * without the permission go straight to the cache.
     */
    public boolean permissionRequested;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onResume() {
        super.onResume();

        // When the fragment is detached, getActivity() is null and the lookup throws, which is
        // caught and leaves progressBar unchanged; a layout without loadingMap yields null.
        try {
            progressBar = (ProgressBar) this.getActivity().findViewById(R.id.loadingMap);
        } catch (NullPointerException e) {
        }

        if (playServicesStatus != ConnectionResult.SUCCESS ||
                updateMode == LocationUpdateMode.NONE) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            return;
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(
                getActivity().getApplicationContext());
        // Defaults to true, so the confirm dialog appears until the flag is stored as false; both
        // of its answers continue to checkPermissionAndLocate.
        boolean isFirstLocationConfirm = sharedPref.getBoolean("isFirstLocationConfirm", true);

        if(isFirstLocationConfirm) {
            LocationConfirmDialigFragment dialog = LocationConfirmDialigFragment.create(this, 1);
            dialog.show(getFragmentManager(), "LocationConfirmDialigFragment");
        } else {
            LocationManager locationManager =
                    (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);
            // At least one of the GPS and network providers must be enabled; otherwise the cache
            // is used without asking for permission.
            if (locationManager != null &&
                    (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                checkPermissionAndLocate();

            } else {
                useCachedLocation();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Disconnecting drops apiClient, so the next resume builds a fresh client; cancelling the
        // timer keeps its fallback from firing while paused.
        stopLocating();

        if (locationTimer != null) {
            locationTimer.cancel();
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        progressBar = null;
    }

    /**
     * isCached is true for stored coordinates and for the last known location, and false for live
     * updates; one locating run can call this several times, for example once with the last
     * location and then for each update.
     */
    public abstract void onLocationResult(Location location, boolean isCached);

    public final void startLocating() {
        // A cancelled Timer cannot schedule again, so any old one is cancelled and replaced, which
        // leaves only one pending timeout.
        if (locationTimer != null) {
            locationTimer.cancel();
        }
        locationTimer = new Timer();
        locationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelLocating(LocationBaseFragment.this);
                        useCachedLocation();

                        if (showErrorOnTimeout && getActivity() != null){
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            AlertDialogFragment alert = AlertDialogFragment.createMessageOnly(getString(R.string.location_error_message));
                            alert.showDialog(getFragmentManager());
                        }
                    }
                });
            }
        }, 20000);

        // stopLocating and onConnectionSuspended both set apiClient to null, so after either of
        // them a client is built here again.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(getActivity().getApplicationContext())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        // The result arrives later through onConnected or onConnectionFailed.
        apiClient.connect();
    }

    public final void stopLocating() {

        // A connected or still connecting client is disconnected and dropped, so the next
        // startLocating builds a fresh one.
        if (apiClient != null && (apiClient.isConnected() || apiClient.isConnecting())) {
            apiClient.disconnect();
            apiClient = null;
        }
    }

    public final void useCachedLocation() {
        if (getActivity() == null) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Values are stored as String.valueOf(double) and parse back to the same doubles; before
        // any fix is stored, the fixed default coordinates are used.
        String latStr = prefs.getString("cacheLatitude", String.valueOf(60.169199));
        String lngStr = prefs.getString("cacheLongitude", String.valueOf(24.933245));

        Location location = new Location("cash");
        location.setLatitude(Double.parseDouble(latStr));
        location.setLongitude(Double.parseDouble(lngStr));

        onLocationResult(location,true);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the updates requested in onConnected; each fix is cached, delivered with isCached
     * false, and cancels the timeout.
     */
    public LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (getActivity() == null) return;

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // Save cached location
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("cacheLatitude", String.valueOf(location.getLatitude()));
            editor.putString("cacheLongitude", String.valueOf(location.getLongitude()));
            // commit writes synchronously, so the cache holds this fix before the subclass
            // callback runs.
            editor.commit();

            onLocationResult(location,false);
            locationTimer.cancel();

            if (updateMode == LocationUpdateMode.ONCE) {
                stopLocating();
            }
        }
    };

    /*
     ---------------------------------------------------------
      Permission
     ---------------------------------------------------------
    */

    //Permission Result Override
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 100 is the request code used by checkPermissionAndLocate; permissions and grantResults
        // are parallel arrays, and only fine-location entries are acted on. An empty result leaves
        // locating unstarted.
        if (requestCode == 100) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                switch (permission) {
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            startLocating();
                        } else {
                            useCachedLocation();
                        }
                }
            }
        }
    }

    @Override
    public void onLocationAccepted(int requestCode) {
        checkPermissionAndLocate();
    }

    @Override
    public void onLocationDenied(int requestCode) {
        checkPermissionAndLocate();
    }

    /**
     * With the permission granted this starts locating; without it, the first call requests it and
     * the answer arrives in onRequestPermissionsResult, while later calls fall back to the cache.
     */
    public final void checkPermissionAndLocate() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (!permissionRequested) {
                permissionRequested = true;
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
            } else {
                useCachedLocation();
            }
        } else {
            startLocating();
        }
    }

    public static void cancelLocating(LocationBaseFragment instance) {
        instance.stopLocating();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Without the permission this returns with nothing delivered; the timer armed in
        // startLocating still fires its fallback after 20 seconds.
        if (getActivity() == null) return;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // May be null when no fix is stored yet.
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        if (lastLocation != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("cacheLatitude", String.valueOf(lastLocation.getLatitude()));
            editor.putString("cacheLongitude", String.valueOf(lastLocation.getLongitude()));
            editor.commit();

            if (useLastKnownLocation) {
                onLocationResult(lastLocation,true);
            }
        }

        // The timeout is cancelled only when a last location was delivered; otherwise it stays
        // armed and supplies the cached fallback after the disconnect.
        if (updateMode == LocationUpdateMode.ONLY_CACHE){
            if (lastLocation != null && useLastKnownLocation) {
                locationTimer.cancel();
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
            stopLocating();
        } else {
            // High accuracy, at most one update every 5000 ms, and only after 100 metres of
            // movement.
            LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setFastestInterval(5000)
                    .setInterval(5000)
                    .setSmallestDisplacement(100);

            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationListener);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // The client is dropped rather than reconnected; the next startLocating builds another,
        // and the pending timer still provides a fallback.
        if (apiClient != null) {
            apiClient.disconnect();
        }
        apiClient = null;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        useCachedLocation();
    }
}
