/*
 * Implements ResponseCallback with empty handlers. The fragment passed in is not kept, and success
 * data, error codes and failure messages are all ignored.
 */
package app.web.client;

import app.api.ResponseCallback;

import net.velnebex.passport.android.fragment.web.CartWebFragment;

import org.json.JSONObject;

/**
 * Listener when cart API response to CartWebFragment
 *
 */
public class CartWebListener implements ResponseCallback {
    public CartWebListener(CartWebFragment fragment) {
    }

    @Override
    public void onSuccess(JSONObject data) {
    }

    @Override
    public void onError(int errorCode) {
    }

    @Override
    public void onFailure(String errorMessage) {
    }
}
