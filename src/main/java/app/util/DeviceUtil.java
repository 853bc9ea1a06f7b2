package app.util;

import android.content.Context;

import app.api.AdRequestCallback;

/**
 * Looks up the device's advertising ID off the main thread and hands it to the pending request
 * (AdvertisingIdFetcher does the lookup).
 */
public class DeviceUtil {
    public Context context;

    public DeviceUtil(Context context) {
        this.context = context;
    }

    public void getAndroidId(AdRequestCallback callback) {
        new AdvertisingIdFetcher(context).fetchAdvertisingId(callback);
    }
}
