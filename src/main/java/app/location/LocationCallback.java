/*
 * Receives one location result; null means no location was obtained.
 */
package app.location;

import android.location.Location;

public interface LocationCallback {
    void onLocation(Location location);
}
