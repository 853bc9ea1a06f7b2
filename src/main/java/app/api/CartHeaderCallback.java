/*
 * Handles the cart-header API response for a CartHeaderRequest. On success it copies each
 * non-empty value under the response's cartHeader object into request.headers. On every outcome it
 * reloads the page of the NetStoreRegisterFragment held by the listener, which must be a
 * NetStoreRegisterCallback because every method casts it.
 */
package app.api;

import android.text.TextUtils;

import java.util.Iterator;

import net.velnebex.passport.android.fragment.web.NetStoreRegisterFragment;

import org.json.JSONException;
import org.json.JSONObject;

import app.web.client.NetStoreRegisterCallback;

public class CartHeaderCallback implements ResponseCallback {
	public final CartHeaderRequest request;
	public final CartHeaderRequest.HeaderListener listener;

	public CartHeaderCallback(CartHeaderRequest request, CartHeaderRequest.HeaderListener listener) {
		this.request = request;
		this.listener = listener;
	}

	@Override
	public void onSuccess(JSONObject json) {
		// With no cartHeader key, or a value that is not an object, headers stay unchanged and the
		// page still reloads.
		if (json.has("cartHeader")) {
			try {
				String key = null;
				JSONObject cartHeaderJson = json.getJSONObject("cartHeader");
				for (Iterator<String> iter = cartHeaderJson.keys(); iter
						.hasNext();) {
					key = iter.next();
					JSONObject headerJson = json.getJSONObject("cartHeader");
					try {
						// Empty values are skipped, and put() overwrites a header of the same
						// name. For example, {"cartHeader":{"X":"1","Y":""}} adds only X=1.
						if (headerJson.has(key) && !TextUtils.isEmpty(headerJson.getString(key))) {
							request.headers.put(key, headerJson.getString(key));
						}
					} catch (JSONException e) {
					}
				}
			} catch (JSONException e) {
			}
		}
		NetStoreRegisterFragment fragment = ((NetStoreRegisterCallback) listener).fragment;
		NetStoreRegisterFragment.loadPage(fragment, fragment.getView());
	}

	@Override
	public void onError(int errorCode) {
		// On error the loading indicator is turned off before the reload. onSuccess does not turn
		// it off.
		NetStoreRegisterFragment fragment = ((NetStoreRegisterCallback) listener).fragment;
		NetStoreRegisterFragment.setProgressVisibleFor(fragment, fragment.getView(), false);
		NetStoreRegisterFragment.loadPage(fragment, fragment.getView());
	}

	@Override
	public void onFailure(String errorMessage) {
		NetStoreRegisterFragment fragment = ((NetStoreRegisterCallback) listener).fragment;
		NetStoreRegisterFragment.setProgressVisibleFor(fragment, fragment.getView(), false);
		NetStoreRegisterFragment.loadPage(fragment, fragment.getView());
	}
}
