/*
 * Obtains one location fix through the fused location API of Google Play services and hands it to
 * the callback, or hands it null. requestLocation checks network, Play services, an enabled GPS or
 * network provider and fine-location permission in turn, and any failed check delivers null at
 * once. Otherwise it starts a 5000 ms LocationTimeoutTask and connects the GoogleApiClient, and
 * onConnected then registers for updates. The first update, the timeout or a connection failure
 * each call deliverLocation, and the locationReceived flag lets only the first of them reach the
 * callback.
 */
package app.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Timer;

public class LocationProvider implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public Handler handler;
    public Context context;
    public LocationCallback callback;
    public GoogleApiClient apiClient;
    /**
     * Cleared by requestLocation and set by the first deliverLocation, so later results of the
     * same request are ignored.
     */
    public boolean locationReceived;
    /**
     * A fresh Timer is created for each request that reaches the connect step.
     */
    public Timer timeoutTimer;
    public LocationManager locationManager;
    /**
     * The first update delivers the location, cancels the timeout and disconnects, so no further
     * updates are consumed.
     */
    public LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            LocationProvider.this.deliverLocation(location);
            LocationProvider.cancelTimer(LocationProvider.this);
            LocationProvider.this.disconnectClient();
        }
    };

    {
        // Handler() binds to the Looper of the thread constructing this provider, and timeout work
        // is posted back to that thread.
        this.handler = new Handler();
    }

    /**
     * Clearing apiClient makes the next requestLocation build a new client; a client that is not
     * connected is left in place.
     */
    public final void disconnectClient() {
        if (this.apiClient != null && this.apiClient.isConnected()) {
            this.apiClient.disconnect();
            this.apiClient = null;
        }
    }

    /**
     * Guarded by locationReceived, so the callback sees at most one result per requestLocation,
     * whether a location or null.
     */
    public final void deliverLocation(Location location) {
        if (this.locationReceived) {
            return;
        }
        this.locationReceived = true;
        if (this.callback != null) {
            this.callback.onLocation(location);
        }
    }

    public void requestLocation() {
        this.locationReceived = false;
        // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
        NetworkInfo active = ((ConnectivityManager) this.context.getSystemService("connectivity")).getActiveNetworkInfo();
        if (active == null || !active.isConnected()) {
            deliverLocation(null);
            return;
        }
        int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context);
        // Any result other than SUCCESS ends with null.
        if (isAvailable != ConnectionResult.SUCCESS) {
            deliverLocation(null);
            return;
        }
        this.locationManager = (LocationManager) this.context.getSystemService("location");
        this.locationReceived = false;
        // Either provider being enabled is enough; with both disabled the request ends with null
        // below.
        if (this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            boolean hasPermission = this.context != null && ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!hasPermission) {
                deliverLocation(null);
                return;
            }
            this.timeoutTimer = new Timer();
            // If no update or failure arrives within 5000 ms, the task disconnects and delivers
            // null.
            this.timeoutTimer.schedule(new LocationTimeoutTask(this), 5000L);
            // An existing client is reused and connected again rather than rebuilt.
            if (this.apiClient == null) {
                this.apiClient = new GoogleApiClient.Builder(this.context).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
            }
            this.apiClient.connect();
            return;
        }
        deliverLocation(null);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Returning here delivers nothing, so the pending timeout is what finally reports null.
        if (this.context == null) {
            return;
        }
        boolean hasPermission = ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            return;
        }
        // Updates come every 5000 ms and only after moving 100 m.
        LocationRequest request = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setFastestInterval(5000L).setInterval(5000L).setSmallestDisplacement(100.0f);
        LocationServices.FusedLocationApi.requestLocationUpdates(this.apiClient, request, this.locationListener);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // The client is dropped without disconnecting; the timeout still ends the request with
        // null.
        this.apiClient = null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        deliverLocation(null);
    }

    public LocationProvider(Context context, LocationCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Cancelling a Timer also discards its scheduled task; the timeoutTimer field itself stays
     * set.
     */
    public static void cancelTimer(LocationProvider locationProvider) {
        if (locationProvider.timeoutTimer != null) {
            locationProvider.timeoutTimer.cancel();
        }
    }
}
