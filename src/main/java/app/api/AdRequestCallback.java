/*
 * Bridges the advertising ID lookup to an AccountApi request. Whichever callback fires, the stored
 * request is sent once with the same key, listener and params. The fetched ID is added as "adID"
 * only when limit-ad-tracking is off.
 */
package app.api;

import app.image.RequestParams;
import app.util.AdvertisingIdFetcher.AdvertisingIdCallback;

public class AdRequestCallback implements AdvertisingIdCallback {

	public final AccountApi loader;
	public final RequestParams params;
	public final String key;
	public final ResponseCallback listener;

	public AdRequestCallback(AccountApi loader, RequestParams params, String key, ResponseCallback listener) {
		this.loader = loader;
		this.params = params;
		this.key = key;
		this.listener = listener;
	}

	@Override
	public void onAdvertisingIdFailed() {
		// A failed lookup still sends the request, just without "adID".
		loader.sendRequest(key, listener, params, false);
	}

	@Override
	public void onAdvertisingIdFetched(String advertisingId, boolean limitAdTrackingEnabled) {
		if (!limitAdTrackingEnabled) {
			params.params.put("adID", advertisingId);
		}
		loader.sendRequest(key, listener, params, false);
	}
}
