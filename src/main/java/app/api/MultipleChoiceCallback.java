/*
 * Receives the multiple-choice product list for a ProductStorage. A success stamps the fetch time,
 * caches the raw body at cachePath and rebuilds owner.janCodes before handing it to the listener.
 * A failure only reports the network_error string.
 */
package app.api;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Calendar;

import net.velnebex.passport.android.fi.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.image.CacheManager;
import app.image.ErrorResultCallback;

public class MultipleChoiceCallback implements ErrorResultCallback {
	public final ProductStorage owner;
	public final String cachePath;
	public final ProductStorage.ProductListener listener;

	@Override
	public void onFailure(Throwable t) {
		if (listener != null) {
			listener.onError(ProductStorage.context.getString(R.string.network_error));
		}
	}

	@Override
	public void onSuccess(String responseBody) {
		Calendar cal = ProductStorage.getCalendar();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ProductStorage.context);
		SharedPreferences.Editor editor = prefs.edit();
		// The time comes from ProductStorage.getCalendar() and is stored as a millisecond string.
		editor.putString("last_date_get_multiple_choice_product",
				String.valueOf(cal.getTimeInMillis()));
		editor.commit();
		// Cached before parsing, so an empty or non-array body is still written.
		CacheManager.writeApiFile(ProductStorage.context, cachePath,
				responseBody.getBytes());

		// Cleared first, so a body that yields no codes leaves janCodes empty rather than stale.
		owner.janCodes.clear();

		if (!TextUtils.isEmpty(responseBody)) {
			JSONArray cartLists = null;
			try {
				cartLists = new JSONArray(responseBody);
			} catch (JSONException e) {
				// 配列として読めないレスポンスは読み飛ばす
			}
			if (cartLists != null) {
				// Each element adds its component.choices[].janCode values. For example,
				// [{"component":{"choices":[{"janCode":"A"},{}]}}] adds only "A", and an element
				// that fails to parse is skipped without stopping the loop.
				for (int i = 0; i < cartLists.length(); i++) {
					try {
						JSONObject cart = cartLists.getJSONObject(i);
						if (cart.has("component")) {
							JSONObject componentObj = cart
									.getJSONObject("component");
							if (componentObj.has("choices")) {
								JSONArray choicesArray = componentObj
										.getJSONArray("choices");
								for (int j = 0; j < choicesArray.length(); j++) {
									JSONObject choiceObject = choicesArray
											.getJSONObject(j);
									if (choiceObject.has("janCode")) {
										owner.janCodes.add(choiceObject
												.getString("janCode"));
									}
								}
							}
						}
					} catch (JSONException e) {
					}
				}
			}
		}

		if (listener != null) {
			listener.onLoaded(owner.janCodes);
		}
	}

	public MultipleChoiceCallback(ProductStorage owner, String cachePath,
			ProductStorage.ProductListener listener) {
		this.owner = owner;
		this.cachePath = cachePath;
		this.listener = listener;
	}
}
