/*
 * Handles the server reply to a registration request. On success it parses the JSON into an
 * Account and passes it, with the stored token and key, to the registration service's
 * updateAccount. Failure messages and HTTP error codes are ignored, so no account update happens
 * in those cases.
 */
package app.ble;

import app.api.ResponseCallback;
import app.model.Account;

import net.velnebex.passport.android.service.MujiFcmRegistrationIntentService;

import org.json.JSONObject;

public class RegistrationResponseHandler implements ResponseCallback {
    public final MujiFcmRegistrationIntentService service;
    public final String token;
    public final String key;

    public RegistrationResponseHandler(MujiFcmRegistrationIntentService service, String token, String key) {
        this.service = service;
        this.token = token;
        this.key = key;
    }

    @Override
    public void onSuccess(JSONObject jsonObject) {
        Account account = new Account(jsonObject);
        MujiFcmRegistrationIntentService.updateAccount(service, account, token, key);
    }

    @Override
    public void onFailure(String errorMessage) {
    }

    @Override
    public void onError(int http_status_code) {
    }
}
