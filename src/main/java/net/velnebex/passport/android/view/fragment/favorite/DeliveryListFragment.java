/*
 * Shows the member barcode and the saved delivery list, and links to the delete and update-count
 * screens. The barcode number is read from default SharedPreferences, grouped in fours for
 * display, and rendered as a bitmap. In the same pass, a DeliveryListApi page fetch starts, and
 * loadCallback later replaces deliveries with the loader's cached items and binds them to a
 * DeliveryAdapter or shows the empty message. Both link listeners pass the current deliveries
 * list, so what they receive depends on whether the load has finished.
 */
package net.velnebex.passport.android.view.fragment.favorite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.coupon.decor.CartDividerDecoration;
import app.util.IdentityTracker;
import app.page.WebUrlUtil;
import app.model.analytics.AnalyticsParams;
import app.api.AccountApi;
import app.api.DeliveryListApi;
import app.api.PagedLoader;
import app.delivery.DeliveryAdapter;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.model.Delivery;

import org.json.JSONObject;

public class DeliveryListFragment extends MujiBaseFragment {
    public View rootView;
    public Typeface typeface;
    public Bitmap barcodeBitmap;
    public AccountApi barcodeHelper;

    public DeliveryListApi loader;
    public List<Delivery> deliveries = new ArrayList<>();

    public View loadingView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_delivery_list, container, false);

        typeface = Typeface.createFromAsset(getActivity().getAssets(), "MUJI FONT Light.otf");

        // Setup barcode
        barcodeHelper = new AccountApi(getActivity());
        // Loads the cached account into the helper; the barcode number shown below comes from
        // preferences, not from this helper.
        barcodeHelper.loadCachedAccount();
        loadingView = rootView.findViewById(R.id.delivery_list_barcode_loading);

        ConstraintLayout barcodeArea = (ConstraintLayout) rootView.findViewById(R.id.delivery_list_barcode_area);
        barcodeArea.setOnClickListener(barcodeClickListener);

        SharedPreferences sPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String barcodeNo = sPreferences.getString("barcodeNo", "");
        // A missing or empty stored number becomes "", so the grouping loop and the bitmap call
        // always get a non-null string.
        if (barcodeNo == null || barcodeNo.equals("")) {
            barcodeNo = "";
        }
        StringBuilder spacedBarcode = new StringBuilder();
        for (int i = 0; i < barcodeNo.length(); i++) {
            spacedBarcode.append(barcodeNo.charAt(i));
            // Adds a space after every fourth digit except the last, so "12345678901" becomes
            // "1234 5678 901" and "12345678" becomes "1234 5678" with no trailing space.
            if ((i + 1) % 4 == 0 && (i + 1) != barcodeNo.length()) {
                spacedBarcode.append(" ");
            }
        }
        TextView barcodeLabel = (TextView) rootView.findViewById(R.id.delivery_list_barcode_number);
        barcodeLabel.setTypeface(typeface);
        barcodeLabel.setText(spacedBarcode.toString());

        AppCompatImageView barcode = (AppCompatImageView) rootView.findViewById(R.id.delivery_list_barcode_image);
        barcodeBitmap = WebUrlUtil.createBarcodeBitmap(barcodeNo,
                getResources().getDimensionPixelSize(R.dimen.barcode_image_width),
                getResources().getDimensionPixelSize(R.dimen.barcode_image_height));
        // The loading indicator is shown only when no bitmap could be made; the image view is set
        // either way.
        if (barcodeBitmap == null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        barcode.setImageBitmap(barcodeBitmap);

        loader = new DeliveryListApi(getActivity());
        loader.listener = loadCallback;
        // The result arrives in loadCallback; until it succeeds, deliveries is the empty list from
        // the field initializer.
        loader.fetchPage();

        ((TextView) rootView.findViewById(R.id.delivery_list_delete_item)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // newInstance clears flagged on these same Delivery objects before handing them to
                // the delete screen.
                pushFragment(DeliveryListDeleteFragment.newInstance(deliveries));
            }
        });

        ((TextView) rootView.findViewById(R.id.delivery_list_edit_count)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushFragment(DeliveryListUpdateCountFragment.newInstance(deliveries));
            }
        });

        return rootView;
    }

    @Override
    public void onPortraitReady() {
        hideActionBar();
        setActionBarTitle(getContext().getString(R.string.delivery_list_fragment));
        showBackButton();
    }


    @Override
    public void onResume() {
        Context context = getContext();
        IdentityTracker identityTracker = new IdentityTracker(context);
        // Records the page view on each resume, before the superclass handles the resume.
        identityTracker.trackState(getActivity(), getString(R.string.page_name_delivery_list), new AnalyticsParams());

        super.onResume();
    }

    public static void onBarcodeAreaClick(DeliveryListFragment fragment) {
        // Tapping the barcode area raises the screen brightness.
        fragment.raiseBrightness();
    }

    public View.OnClickListener barcodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBarcodeAreaClick(DeliveryListFragment.this);
        }
    };

    public PagedLoader.LoadListener loadCallback = new PagedLoader.LoadListener() {

        @Override
        public void onSuccess(JSONObject json) {
            // The field is pointed at the loader's cached items, so screens pushed after this
            // point get the loaded list.
            deliveries.clear();
            deliveries = loader.loadCachedItems();
            // If the fragment is detached, it stops before touching views, but deliveries has
            // already been updated.
            if (getContext() == null) {
                return;
            }


            ((TextView) rootView.findViewById(R.id.delivery_list_delivery_item_label))
                    .setText(getContext().getString(R.string.delivery_list_delivery_item_label, deliveries.size()));
            if (deliveries.size() == 0) {
                // With no items, the base padding is removed and the empty message is shown in
                // place of the list.
                rootView.findViewById(R.id.delivery_list_item_base).setPadding(0, 0, 0, 0);
                rootView.findViewById(R.id.delivery_list_empty_message).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.delivery_list_item_contents).setVisibility(View.VISIBLE);
                RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.delivery_list_item_recycler);
                recyclerView.setHasFixedSize(true);

                recyclerView.addItemDecoration(new CartDividerDecoration(getResources(), R.drawable.delivery_list_decoration, getResources().getDimensionPixelSize(R.dimen.line_height)));
                recyclerView.setNestedScrollingEnabled(false);

                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());

                recyclerView.setLayoutManager(layoutManager);

                // The adapter gets the same list object that the link listeners pass on.
                RecyclerView.Adapter adapter = new DeliveryAdapter(getContext(), deliveries);
                recyclerView.setAdapter(adapter);
                recyclerView.getAdapter().notifyDataSetChanged();
            }


        }

        @Override
        public void onError(int code) {
            // A load error shows the empty state without any alert.
            rootView.findViewById(R.id.delivery_list_item_contents).setVisibility(View.GONE);
            rootView.findViewById(R.id.delivery_list_item_base).setPadding(0, 0, 0, 0);
            rootView.findViewById(R.id.delivery_list_empty_message).setVisibility(View.VISIBLE);
        }

        @Override
        public void onFail(PagedLoader<?> loader) {
            //アラートを表示
            handleLoadError(DeliveryListFragment.this, loader.cacheKey());
            rootView.findViewById(R.id.delivery_list_item_contents).setVisibility(View.GONE);
            rootView.findViewById(R.id.delivery_list_item_base).setPadding(0, 0, 0, 0);
            rootView.findViewById(R.id.delivery_list_empty_message).setVisibility(View.VISIBLE);
        }

    };

    /**
     * Static helper, so the anonymous listener can hand the fragment and cache key to
     * showNetworkAlertIfMissing.
     */
    public static void handleLoadError(DeliveryListFragment fragment, String cacheKey) {
        fragment.showNetworkAlertIfMissing(cacheKey);
    }

}
