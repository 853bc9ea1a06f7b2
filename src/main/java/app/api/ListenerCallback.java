/*
 * Turns an account-info success response into an Account and passes it to the listener's
 * bindProfile; errors and failures are dropped without notice.
 */
package app.api;

import org.json.JSONObject;

import app.hamburger.listeners.MyPageDataListener;
import app.model.Account;

public class ListenerCallback implements ResponseCallback {

	public final AccountApi.ResultListener listener;

	public ListenerCallback(AccountApi owner, AccountApi.ResultListener listener) {
		this.listener = listener;
	}

	@Override
	public void onError(int errorCode) {
	}

	@Override
	public void onFailure(String errorMessage) {
	}

	@Override
	public void onSuccess(JSONObject json) {
        // The listener must be a MyPageDataListener, or the cast below throws.
        Account account = new Account(json);

        ((MyPageDataListener) listener).bindProfile(account);
		
	}
}
