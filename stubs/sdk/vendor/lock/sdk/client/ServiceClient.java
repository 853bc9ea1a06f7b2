// A stand-in for the hotel-key lock SDK, which no registry serves.
package vendor.lock.sdk.client;

import android.content.Context;

/**
 * The app's handle on the lock service: the context that starts it and the SDK serial every start
 * intent carries.
 */
public class ServiceClient {
    public Context context;
    public String serial;

    public ServiceClient(Context context, String serial) {
        this.context = context;
        this.serial = serial;
    }
}
