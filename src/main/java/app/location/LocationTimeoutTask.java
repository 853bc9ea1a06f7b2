/*
 * Runs when a location request's 5000 ms timeout expires and ends that request with a null result.
 */
package app.location;

import java.util.TimerTask;

public class LocationTimeoutTask extends TimerTask {
    public final LocationProvider provider;

    public LocationTimeoutTask(LocationProvider provider) {
        this.provider = provider;
    }

    @Override
    public void run() {
        // Timer runs this on its own thread, so the work moves to the provider's handler thread;
        // deliverLocation ignores it if a location has already arrived.
        provider.handler.post(new Runnable() {
            @Override
            public void run() {
                provider.disconnectClient();
                provider.deliverLocation(null);
            }
        });
    }
}
