/*
 * Looks up the device advertising ID on a new background thread, because Play services does not
 * allow that lookup on the main thread. The ID and the limit-ad-tracking flag are then reported on
 * the main thread through AdvertisingIdCallback. An exception during the lookup is reported
 * instead through onAdvertisingIdFailed, which is also posted to the main thread.
 */
package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdvertisingIdFetcher {
    public Context context;

    public AdvertisingIdFetcher(Context context) {
        this.context = context;
    }

    public void fetchAdvertisingId(final AdvertisingIdCallback callback) {
        // Bound to the main looper, so both callbacks run on the UI thread no matter which thread
        // calls fetchAdvertisingId.
        final Handler handler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    final String id = adInfo.getId();
                    // Both values are read on the worker thread into finals, so the posted
                    // Runnable only hands over copies.
                    final boolean isLAT = adInfo.isLimitAdTrackingEnabled();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onAdvertisingIdFetched(id, isLAT);
                        }
                    });
                    String.valueOf(isLAT);
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onAdvertisingIdFailed();
                        }
                    });
                }
            }
        });

        thread.start();
    }

    /**
     * Both methods are invoked on the main thread, after the lookup either completes or fails.
     */
    public interface AdvertisingIdCallback {
        public void onAdvertisingIdFetched(String advertisingId, boolean isLAT);
        public void onAdvertisingIdFailed();
    }
}
