/*
 * Wraps a ResponseCallback for a check-in call. Errors and failures are forwarded unchanged, while
 * a success first records shopId's check-in time through the CheckinHistoryRequest and then
 * forwards the JSON.
 */
package app.api;

import org.json.JSONObject;

public class CheckinCallback implements ResponseCallback {
    public final CheckinHistoryRequest checkin;
    public final ResponseCallback delegate;
    public final String shopId;

    public CheckinCallback(CheckinHistoryRequest owner, ResponseCallback delegate,
            String shopId) {
        checkin = owner;
        this.delegate = delegate;
        this.shopId = shopId;
    }

    @Override
    public void onError(int errorCode) {
        if (delegate != null) {
            delegate.onError(errorCode);
        }
    }

    @Override
    public void onFailure(String errorMessage) {
        if (delegate != null) {
            delegate.onFailure(errorMessage);
        }
    }

    @Override
    public void onSuccess(JSONObject json) {
        // With a null delegate nothing happens at all, so no check-in time is recorded either.
        if (delegate != null) {
            checkin.recordCheckin(shopId);
            delegate.onSuccess(json);
        }
    }
}
