/*
 * Adds a map to the location flow: after the superclass resume starts locating, the child tagged
 * MapFragment is asked for its map, and onMapReady centres the camera on the cached position at
 * zoom 14.
 */
package net.velnebex.passport.android.fragment.common;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public abstract class MapBaseFragment extends LocationBaseFragment implements OnMapReadyCallback {

    @Override
    public void onResume() {
        super.onResume();
        // The tagged child must be a MujiMapFragment, since it is cast without a check; if the
        // child is missing, no map callback is requested.
        Fragment mapFragment = getChildFragmentManager().findFragmentByTag("MapFragment");
        if (mapFragment != null) {
            ((MujiMapFragment) mapFragment).getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Uses the same keys and default coordinates as useCachedLocation, so before any fix the
        // map opens on the default point.
        String latStr = prefs.getString("cacheLatitude", String.valueOf(60.169199));
        String lngStr = prefs.getString("cacheLongitude", String.valueOf(24.933245));

        Location location = new Location("cash");
        location.setLatitude(Double.parseDouble(latStr));
        location.setLongitude(Double.parseDouble(lngStr));

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        // moveCamera jumps to the position without animation.
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(latLng)
                .zoom(14).build()));
    }
}
