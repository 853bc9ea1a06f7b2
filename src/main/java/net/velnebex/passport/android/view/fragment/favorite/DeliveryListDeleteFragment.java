/*
 * Shows the deliveries passed in through the arguments as a checkable list and deletes the checked
 * ones after the user confirms. Each checkbox change reaches the fragment through the adapter
 * listener, which enables or disables the delete and select-all controls from the flagged state of
 * the adapter's static list. Confirming (request code 1) starts a DeliveryListApi page fetch. When
 * the fetch succeeds, deleteListener copies the adapter list, drops the flagged items and
 * registers the rest through deleteCallback. On success, a completion dialog (request code 2)
 * leads to onEditCompleted, which sets RESULT_OK and goes back.
 */
package net.velnebex.passport.android.view.fragment.favorite;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.BaseActivity;
import app.coupon.decor.CartDividerDecoration;
import app.api.DeliveryListApi;
import app.api.PagedLoader;
import app.api.ResponseCallback;
import app.delivery.DeliveryDeleteAdapter;
import app.delivery.holder.DeliveryItemHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import net.velnebex.passport.android.dialog.FavoriteDeleteConfirmDialogFragment;
import net.velnebex.passport.android.dialog.FavoriteEditCompleteDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.model.Delivery;

import org.json.JSONObject;

public class DeliveryListDeleteFragment extends MujiBaseFragment implements FavoriteDeleteConfirmDialogFragment.OnDeleteConfirmListener, FavoriteEditCompleteDialogFragment.OnEditCompleteListener {

    public View rootView;

    public RecyclerView recyclerView;
    public DeliveryListApi loader;
    public List<Delivery> deliveries = new ArrayList<>();

    public TextView selectAllView;
    public AppCompatButton deleteButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_delivery_list_delete, container, false);
        // The list is read under the key that newInstance writes, so the fragment must be created
        // through newInstance or getArguments() has nothing to read.
        deliveries = getArguments().getParcelableArrayList("delete_delivery_list");

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        selectAllView = rootView.findViewById(R.id.delivery_list_delete_item_all_select);
        deleteButton = rootView.findViewById(R.id.delivery_list_delete_button);

        //削除ボタン
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Request code 1 is the value that onDeleteConfirmed checks before it starts the
                // deletion.
                FavoriteDeleteConfirmDialogFragment.create(DeliveryListDeleteFragment.this,
                        1,
                        getString(R.string.delivery_delete_confirm),
                        getString(R.string.delivery_delete_positive_button))
                        .show(getFragmentManager(), "FavoriteDeleteConfirmDialogFragment");
            }
        });
        //ボタン選択不可状態にセット
        deleteButton.setEnabled(false);

        ((TextView) rootView.findViewById(R.id.delivery_list_delivery_item_label))
                .setText(getContext().getString(R.string.delivery_list_delivery_item_label, deliveries.size()));
        // With an empty list, recyclerView stays null and select-all gets no click listener, so
        // neither control can act.
        if (deliveries.size() == 0) {
            rootView.findViewById(R.id.delivery_list_update_count_item_recycler).setVisibility(View.GONE);
            rootView.findViewById(R.id.delivery_list_empty_message).setVisibility(View.VISIBLE);
        } else {
            recyclerView = (RecyclerView) rootView.findViewById(R.id.delivery_list_update_count_item_recycler);
            recyclerView.setHasFixedSize(true);

            recyclerView.addItemDecoration(new CartDividerDecoration(getResources(), R.drawable.delivery_list_decoration, getResources().getDimensionPixelSize(R.dimen.line_height)));
            recyclerView.setNestedScrollingEnabled(false);

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());

            recyclerView.setLayoutManager(layoutManager);

            // The adapter's listener is the only path by which checkbox changes reach the
            // fragment; without it, the button states never leave their initial values.
            final DeliveryDeleteAdapter adapter = new DeliveryDeleteAdapter(getContext(), deliveries);
            adapter.listener = new DeliveryListDeleteFragmentListener() {
                @Override
                public void onSelectionChanged() {
                    // Reads the adapter's static list, which holds the flags the checkboxes
                    // change, and hides the fragment's own deliveries field.
                    List<Delivery> deliveries = DeliveryDeleteAdapter.deliveries;
                    boolean deleteable = false;

                    //一つもチェックが入ってなかったら削除ボタンを選択不可に
                    for (Delivery delivery : deliveries) {
                        if (delivery.flagged) {
                            deleteable = true;
                            break;
                        }
                    }
                    // Delete is enabled as soon as one item is flagged.
                    setDeleteEnabled(DeliveryListDeleteFragment.this, deleteable);

                    //全選択が可能か
                    int checkedNum = 0;
                    for (Delivery delivery : deliveries) {
                        if (delivery.flagged) {
                            checkedNum++;
                        }
                    }
                    //全アイテム数とチェックされたアイテム数が同一であれば選択不可にする
                    setSelectAllEnabled(DeliveryListDeleteFragment.this, deliveries.size() != checkedNum);
                }
            };
            recyclerView.setAdapter(adapter);
            recyclerView.getAdapter().notifyDataSetChanged();

            //全選択ボタン
            selectAllView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //全アイテムのチェックを付ける
                    int itemCount = recyclerView.getAdapter().getItemCount();
                    // Walks every adapter position and ticks the checkbox of the row holder found
                    // at that layout position.
                    for (int itemNum = 0; itemNum < itemCount; itemNum++) {
                        DeliveryItemHolder holder =
                                (DeliveryItemHolder) recyclerView.findViewHolderForLayoutPosition(itemNum);
                        holder.deleteCheck.setChecked(true);
                    }
                    // Mark every item in the adapter's list as selected
                    ListIterator<Delivery> itr = DeliveryDeleteAdapter.deliveries.listIterator();
                    while (itr.hasNext()) {
                        Delivery delivery = itr.next();
                        delivery.flagged = true;
                        itr.set(delivery);
                    }
                    //全選択ボタンを選択不可に
                    setSelectAllEnabled(DeliveryListDeleteFragment.this, false);
                    //削除ボタンを選択可能に
                    setDeleteEnabled(DeliveryListDeleteFragment.this, true);
                }
            });
        }
    }

    /**
     * The adapter's check listeners cast its listener to this and report every selection change.
     */
    public interface DeliveryListDeleteFragmentListener extends DeliveryDeleteAdapter.DeliveryDeleteListener {
        void onSelectionChanged();
    }

    @Override
    public void onPortraitReady() {
        hideActionBar();
        setActionBarTitle(getContext().getString(R.string.delivery_list_delete_item));
        showBackButton();
    }

    /**
     * Clears flagged on each passed Delivery object in place, so the caller's objects are reset
     * too, and copies them into an ArrayList as putParcelableArrayList requires.
     */
    public static DeliveryListDeleteFragment newInstance(List<Delivery> deliveries) {
        ArrayList<Delivery> list = new ArrayList<>();
        for (Delivery delivery: deliveries) {
            delivery.flagged = false;
            list.add(delivery);
        }
        Bundle args = new Bundle();
        args.putParcelableArrayList("delete_delivery_list", list);
        DeliveryListDeleteFragment fragment = new DeliveryListDeleteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs when the page fetch started in onDeleteConfirmed finishes; the fetched JSON itself is
     * not read here.
     */
    public PagedLoader.LoadListener deleteListener = new PagedLoader.LoadListener() {

        @Override
        public void onSuccess(JSONObject json) {

            // Builds the list to send from a copy of the adapter's static list, keeping the items
            // the user left unchecked.
            List<Delivery> deliveryList = new ArrayList<>(DeliveryDeleteAdapter.deliveries);
            deliveryList.size();
            //チェックがついたアイテムをリストから削除
            for (ListIterator<Delivery> itr = (deliveryList.listIterator());
                 itr.hasNext(); ) {
                Delivery delivery = itr.next();
                if (delivery.flagged) {
                    // Removes through the iterator so the list can shrink while it is walked.
                    // Items are removed from a copy, so the adapter's list stays as displayed.
                    itr.remove();
                }
            }
            deliveryList.size();
            // Deletion works by registering only the remaining items; for example, 5 items with 2
            // flagged sends 3. The result arrives in deleteCallback.
            loader.registerDeliveries(deliveryList, deleteCallback);
        }

        @Override
        public void onError(int code) {
            //アラートを表示
            setLoadingVisible(false);
            // A failed fetch hides the spinner and shows a plain alert; nothing is registered.
            showAlert(getString(R.string.delete_error));
        }

        @Override
        public void onFail(PagedLoader<?> loader) {
            //アラートを表示
            setLoadingVisible(false);
            showAlert(getString(R.string.delete_error));
        }

    };

    public ResponseCallback deleteCallback = new ResponseCallback() {
        @Override
        public void onSuccess(JSONObject json) {
            // The spinner is hidden before the activity check, so it is cleared even when the
            // fragment has been detached and no dialog is shown.
            setLoadingVisible(false);
            //完了画面を出して
            if (getActivity() == null) return;
            // Request code 2 is the value that onEditCompleted checks before it closes the screen.
            FavoriteEditCompleteDialogFragment.create(DeliveryListDeleteFragment.this, 2, getString(R.string.delivery_delete_complete))
                    .show(getFragmentManager(), "FavoriteEditCompleteDialogFragment");
        }

        @Override
        public void onError(int code) {
            //アラートを表示
            setLoadingVisible(false);
            // Registration errors and failures show a titled alert; the adapter list and its flags
            // stay as they were, so the user can retry.
            showAlertWithTitle(getString(R.string.delete_error), getString(R.string.delete_error_description));
        }

        @Override
        public void onFailure(String message) {
            //アラートを表示
            setLoadingVisible(false);
            showAlertWithTitle(getString(R.string.delete_error), getString(R.string.delete_error_description));
        }
    };

    @Override
    public void onDeleteConfirmed(int requestCode) {
        if (requestCode == 1) {
            // Assumes the host activity is a BaseActivity; without a network connection, only an
            // alert is shown and no request is sent.
            boolean hasInternet = ((BaseActivity)getActivity()).isNetworkAvailable();
            if (hasInternet) {
                setLoadingVisible(true);
                loader = new DeliveryListApi(getActivity().getApplicationContext());
                // deleteListener must be set before fetchPage so that the fetch result continues
                // the deletion.
                loader.listener = deleteListener;
                loader.fetchPage();
            } else {
                showAlertWithTitle(
                        getString(R.string.network_error),
                        getString(R.string.network_error_description));
            }
        }
    }

    /**
     * Static helpers that take the fragment so the anonymous listeners can call them; enabled text
     * uses gray500 and disabled text uses the 38 percent variant.
     */
    public static void setDeleteEnabled(DeliveryListDeleteFragment fragment, boolean isEnabled) {
        fragment.deleteButton.setEnabled(isEnabled);
        fragment.deleteButton.setTextColor(isEnabled ? fragment.getContext().getResources().getColor(R.color.gray500) : fragment.getContext().getResources().getColor(R.color.gray500_38percent));
    }

    /**
     * Select-all text is light blue when it can be tapped and gray350 when every item is already
     * checked.
     */
    public static void setSelectAllEnabled(DeliveryListDeleteFragment fragment, boolean isEnabled) {
        fragment.selectAllView.setEnabled(isEnabled);
        fragment.selectAllView.setTextColor(isEnabled ? fragment.getContext().getResources().getColor(R.color.lightblue500) : fragment.getContext().getResources().getColor(R.color.gray350));
    }

    public void setLoadingVisible(boolean visible) {
        rootView.findViewById(R.id.loading).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onEditCompleted(int requestCode) {
        if (requestCode == 2) {
            if (getActivity() != null) {
                // The result is set before going back, so the previous screen can see that the
                // list changed.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().onBackPressed();
            }
        }
    }

}
