/*
 * Lets the user change the quantity of each delivery passed in through newInstance and send the
 * edited quantities to the server. An anonymous listener handed to DeliveryUpdateCountAdapter
 * compares the adapter's static original and edited lists, and enables the update button only when
 * some quantity differs. A click checks the network, shows loading and starts a DeliveryListApi
 * request. Its success callback then registers the adapter's edited list through the same
 * countUpdater. A completion dialog with request code 1 leads to onEditCompleted, which sets
 * RESULT_OK and goes back. Any error path hides loading and shows an alert.
 */
package net.velnebex.passport.android.view.fragment.favorite;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.BaseActivity;
import app.coupon.decor.CartDividerDecoration;
import app.api.DeliveryListApi;
import app.api.PagedLoader;
import app.api.ResponseCallback;
import app.delivery.DeliveryUpdateCountAdapter;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.dialog.FavoriteEditCompleteDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.model.Delivery;

import org.json.JSONObject;

/**
 * お届け先の数量編集画面
 */
public class DeliveryListUpdateCountFragment extends MujiBaseFragment
		implements FavoriteEditCompleteDialogFragment.OnEditCompleteListener {

	/** レイアウト */
	public View rootView;

	/** お届け先一覧 */
	public List<Delivery> deliveryList = new ArrayList<>();

	/**
	 * Starts disabled. onCountChanged enables it once a quantity differs, and setLoading toggles
	 * it around requests.
	 */
	public AppCompatButton updateButton;

	/**
	 * A new instance is made on each click, and updateCallback reuses it to register the
	 * quantities. It must therefore stay assigned until the request chain ends.
	 */
	public DeliveryListApi countUpdater;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_delivery_list_update_count, container, false);
		// The list is read from the key written by newInstance. A fragment built any other way has
		// no arguments to read here.
		deliveryList = getArguments().getParcelableArrayList("update_count_delivery_list");
		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		updateButton = rootView.findViewById(R.id.delivery_list_update_button);
		updateButton.setOnClickListener(updateClickListener);
		// Stays disabled until onCountChanged finds an edited quantity.
		updateButton.setEnabled(false);

		TextView label = rootView.findViewById(R.id.delivery_list_delivery_item_label);
		// The item count fills the label's format argument, so three deliveries format the string
		// with 3.
		label.setText(getContext().getString(R.string.delivery_list_delivery_item_label, deliveryList.size()));

		// 空の場合
		if (deliveryList.size() == 0) {
			// With no deliveries, the list is hidden and the empty message is shown instead, and
			// no adapter is created.
			rootView.findViewById(R.id.delivery_list_update_count_item_recycler).setVisibility(View.GONE);
			rootView.findViewById(R.id.delivery_list_empty_message).setVisibility(View.VISIBLE);
		} else {
			RecyclerView recycler = rootView.findViewById(R.id.delivery_list_update_count_item_recycler);
			recycler.setHasFixedSize(true);
			recycler.addItemDecoration(new CartDividerDecoration(getResources(), R.drawable.delivery_list_decoration, getResources().getDimensionPixelSize(R.dimen.line_height)));
			// ネストスクロールを無効にする
			recycler.setNestedScrollingEnabled(false);

			LinearLayoutManager manager = new LinearLayoutManager(getContext());
			recycler.setLayoutManager(manager);

			DeliveryUpdateCountAdapter adapter = new DeliveryUpdateCountAdapter(getContext(), deliveryList);
			// The adapter calls this after each edit. It re-evaluates the button state from
			// scratch rather than tracking a running count of changes.
			adapter.adapter = new DeliveryListUpdateCountFragmentListener() {
				@Override
				public void onCountChanged() {
					boolean isEnabled = false;
					// Reads the adapter's static lists, not deliveryList. They are compared index
					// by index, so deliveries must hold at least as many entries as
					// quantityDeliveries.
					List<Delivery> originalDeliveries = DeliveryUpdateCountAdapter.quantityDeliveries;
					List<Delivery> editedDeliveries = DeliveryUpdateCountAdapter.deliveries;

					// 数量が一つでも変わっていれば更新ボタンを有効にする
					for (int i = 0; i < originalDeliveries.size(); i ++) {

						// Quantities are compared as primitives. For example, originals [1, 2]
						// against edits [1, 3] differ at index 1, which enables the button and
						// stops the loop.
						if (originalDeliveries.get(i).quantity != editedDeliveries.get(i).quantity) {
							isEnabled = true;
							break;
						}
					}

					// The text color follows the enabled state: full theme color when an update
					// can be sent, the 38 percent variant otherwise.
					updateButton.setEnabled(isEnabled);
					int color;
					if (isEnabled) {
						color =  getContext().getResources().getColor(R.color.theme500);
					} else {
						color = getContext().getResources().getColor(R.color.theme500_38percent);
					}
					updateButton.setTextColor(color);
				}
			};
			recycler.setAdapter(adapter);
			recycler.getAdapter().notifyDataSetChanged();
		}
	}


	/**
	 * The adapter casts its listener to this and calls it after every quantity step.
	 */
	public interface DeliveryListUpdateCountFragmentListener extends DeliveryUpdateCountAdapter.DeliveryUpdateListener {
		void onCountChanged();
	}

	public View.OnClickListener updateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The host activity must be a BaseActivity for this cast. Without a network, only an
			// alert is shown and no request is made.
			if (((BaseActivity)getActivity()).isNetworkAvailable()) {
				setLoading(true);
				countUpdater = new DeliveryListApi(getActivity().getApplicationContext());
				countUpdater.listener = updateCallback;
				// Only the fetch is sent here. The quantities are sent later from
				// updateCallback.onSuccess, so the loading state spans both requests.
				countUpdater.fetchPage();
			} else {
				showAlert(DeliveryListUpdateCountFragment.this, getString(R.string.network_error), getString(R.string.network_error_description));
			}
		}
	};

	/**
	 * Callback for the delivery list request
	 */
	public PagedLoader.LoadListener updateCallback = new PagedLoader.LoadListener() {
		@Override
		public void onSuccess(JSONObject response) {
			// register the edited quantities
			List<Delivery> updatedDeliveries = DeliveryUpdateCountAdapter.deliveries;
			// The edited list comes from the adapter's static field rather than deliveryList.
			// Loading stays visible until countEditCallback reports back.
			countUpdater.registerDeliveries(updatedDeliveries, countEditCallback);
		}

		@Override
		public void onError(int errorCode) {
			// Ending loading also re-enables the update button, so the user can retry after the
			// alert.
			setLoading(false);
			showAlertWithTitle(getString(R.string.edit_error), getString(R.string.edit_error_description));
		}

		@Override
		public void onFail(PagedLoader<?> loader) {
			setLoading(false);
			showAlertWithTitle(getString(R.string.edit_error), getString(R.string.edit_error_description));
		}
	};

	/**
	 * API Listener for Edit delivery count
	 */
	public ResponseCallback countEditCallback = new ResponseCallback() {
		@Override
		public void onSuccess(JSONObject response) {
			setLoading(false);
			// setLoading runs before this check because it uses only the fragment's own views.
			// Showing the dialog needs a live activity.
			if(getActivity() == null){
				// getActivityがnullの場合、finishされているので何もせず終了
				return;
			}

			// Request code 1 is the value onEditCompleted checks before closing the screen.
			DialogFragment dialog = FavoriteEditCompleteDialogFragment.create(DeliveryListUpdateCountFragment.this, 1,
					getString(R.string.delivery_count_edit_complete));
			dialog.show(getFragmentManager(), "FavoriteEditCompleteDialogFragment");
		}

		@Override
		public void onFailure(String errorMessage) {
			setLoading(false);
			// A message from the server becomes the alert title. Without one, the generic edit
			// error text is used.
			if( null != errorMessage ){
				showAlertWithTitle(errorMessage, getString(R.string.network_error_description));
			} else {
				showAlertWithTitle(getString(R.string.edit_error), getString(R.string.edit_error_description));
			}
		}

		@Override
		public void onError(int errorCode) {
			setLoading(false);
			showAlertWithTitle(getString(R.string.edit_error), getString(R.string.edit_error_description));
		}
	};

	/**
	 * Create new instance of this class
	 *
	 * @param list
	 *            list of delivery objects
	 * @return this class instance
	 */
	public static DeliveryListUpdateCountFragment newInstance(List<Delivery> list) {
		// The elements are copied into an ArrayList because Bundle.putParcelableArrayList accepts
		// only that type.
		ArrayList<Delivery> arrayList = new ArrayList<Delivery>();
		for (Delivery obj : list) {
			arrayList.add(obj);
		}

		Bundle bundle = new Bundle();
		// The key must match the one read in onCreateView.
		bundle.putParcelableArrayList("update_count_delivery_list", arrayList);

		DeliveryListUpdateCountFragment Obj = new DeliveryListUpdateCountFragment();
		Obj.setArguments(bundle);

		return Obj;
	}

	@Override
	public void onPortraitReady() {
		hideActionBar();
		setActionBarTitle(getContext().getString(R.string.delivery_list_edit_count));
		showBackButton();
	}

	/**
	 * ローディング表示 / 非表示
	 *
	 * @param isLoading
	 *            ローディング状態
	 */
	public void setLoading(boolean isLoading) {
		// Works only after onCreateView has set rootView. The update button is disabled while
		// loading, so a pending request can not be sent again.
		rootView.findViewById(R.id.loading).setVisibility(isLoading ? View.VISIBLE : View.GONE);
		updateButton.setEnabled(!isLoading);
	}
	/**
	 * Alert表示
	 *
	 * @param title
	 *            title
	 * @param message
	 *            message
	 */
	public static void showAlert(final DeliveryListUpdateCountFragment fragment, final String title, final String message) {
		// A static entry point that only delegates to the given fragment's showAlertWithTitle.
		fragment.showAlertWithTitle(title, message);
	}

	/**
	 * 登録完了Dialog 押下
	 */
	@Override
	public void onEditCompleted(int requestCode) {
		// Other request codes, or a detached fragment, are ignored.
		if( requestCode == 1 && getActivity() != null ){
			// update complete. return to the previous screen
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().onBackPressed();
		}
	}
}
