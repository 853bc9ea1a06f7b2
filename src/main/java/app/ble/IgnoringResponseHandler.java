/*
 * A response callback that discards every outcome: success, failure messages and HTTP error codes
 * are all ignored. The service passed to the constructor is not kept.
 */
package app.ble;

import app.api.ResponseCallback;

import net.velnebex.passport.android.service.MujiFcmRegistrationIntentService;

import org.json.JSONObject;

public class IgnoringResponseHandler implements ResponseCallback {
    public IgnoringResponseHandler(MujiFcmRegistrationIntentService service) {}

    @Override
    public void onSuccess(JSONObject jsonObject) { }

    @Override
    public void onFailure(String errorMessage) { }

    @Override
    public void onError(int http_status_code) { }
}
