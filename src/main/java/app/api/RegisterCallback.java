/*
 * Reports an ItemRequest registration result to a FavoriteProductAdapter.RegisterResultListener;
 * the listener must be that type, since every method casts it. Success shows the
 * favorite_product_add_button_result text through the listener's adapter, and errors show
 * regist_error.
 */
package app.api;

import net.velnebex.passport.android.fi.R;

import org.json.JSONObject;

import app.delivery.FavoriteProductAdapter;

public class RegisterCallback implements ResponseCallback {
	public final ItemRequest owner;
	public final ItemRequest.ItemListener listener;

	@Override
	public void onError(int errorCode) {
		String message = owner.ownContext.getString(R.string.regist_error);
		((FavoriteProductAdapter.RegisterResultListener) listener).onError(errorCode, message);
	}

	@Override
	public void onFailure(String errorMessage) {
		// Failures pass code 0 with the fixed regist_error text; the errorMessage argument is not
		// shown.
		String message = owner.ownContext.getString(R.string.regist_error);
		((FavoriteProductAdapter.RegisterResultListener) listener).onError(0, message);
	}

	@Override
	public void onSuccess(JSONObject json) {
		FavoriteProductAdapter.RegisterResultListener resultListener = (FavoriteProductAdapter.RegisterResultListener) listener;
		FavoriteProductAdapter adapter = resultListener.adapter;
		FavoriteProductAdapter.showMessage(adapter,
				adapter.context.getString(R.string.favorite_product_add_button_result));
	}

	public RegisterCallback(ItemRequest owner, ItemRequest.ItemListener listener) {
		this.owner = owner;
		this.listener = listener;
	}
}
