/*
 * Receives the advertising-ID lookup result for one push token and forwards it, with that token,
 * to the registration service's updateAdId. The ID is passed only when the lookup succeeded and ad
 * tracking is not limited; in every other case updateAdId gets null.
 */
package app.ble;

import app.util.AdvertisingIdFetcher.AdvertisingIdCallback;

import net.velnebex.passport.android.service.MujiFcmRegistrationIntentService;

public class RegistrationCallback implements AdvertisingIdCallback {
    public final MujiFcmRegistrationIntentService service;
    public final String token;

    public RegistrationCallback(MujiFcmRegistrationIntentService service, String token) {
        this.service = service;
        this.token = token;
    }

    @Override
    public void onAdvertisingIdFailed() {
        MujiFcmRegistrationIntentService.updateAdId(service, token, null);
    }

    @Override
    public void onAdvertisingIdFetched(String advertisingId, boolean limitAdTracking) {
        advertisingId = limitAdTracking ? null : advertisingId; // Pass null if not allowed to track

        MujiFcmRegistrationIntentService.updateAdId(service, token, advertisingId);
    }
}
