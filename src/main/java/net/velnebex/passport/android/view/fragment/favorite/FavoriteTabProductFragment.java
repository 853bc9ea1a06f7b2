/*
 * Shows the user's favorite products in a paged list inside a swipe-refresh layout. onCreate
 * builds the loader and attaches requestCallback, onCreateView binds the views, and onViewCreated
 * asks for the first page. On each successful load, requestCallback rereads the loader's cached
 * items. The first non-empty result builds the adapter and attaches scrollListener; later results
 * only notify that adapter. scrollListener sets loadingMore and fetches the next page when the
 * list reaches its bottom and the loader reports more, and any error or failure swaps the list for
 * an error message.
 */
package net.velnebex.passport.android.view.fragment.favorite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.FavoriteProductApi;
import app.api.PagedLoader;
import app.delivery.FavoriteProductAdapter;

import java.util.List;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.model.FavoriteProduct;

import org.json.JSONObject;

public class FavoriteTabProductFragment extends MujiBaseFragment {

    /**
     * Created in onCreate, so it exists before onViewCreated calls fetchPage; every result comes
     * back through requestCallback.
     */
    public FavoriteProductApi productLoader;

    // Recycler View
    public RecyclerView recyclerView;
    /**
     * Reassigned from the loader's cached items on every successful load, and passed to the
     * adapter when the list is first built.
     */
    public List<FavoriteProduct> favoriteProducts;

    /**
     * Set by scrollListener just before a next-page fetch; onSuccess reads it to choose between
     * refreshing the existing adapter and the first-load setup, and every callback clears it.
     */
    public boolean loadingMore = false;
    public SwipeRefreshLayout refreshLayout;
    public TextView emptyTextView;
    public ProgressBar loadingBar;
    public ProgressBar cardLoadingBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        productLoader = new FavoriteProductApi(getContext());
        // The listener is set right after construction, so the first fetchPage in onViewCreated
        // already reports to requestCallback.
        productLoader.listener = requestCallback;
    }

    @Override
    public void onPortraitReady() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorite_tab_product, container, false);
        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.favorite_product_refresh);
        recyclerView = (RecyclerView) view.findViewById(R.id.favorite_product_card_recycler_view);
        emptyTextView = (TextView) view.findViewById(R.id.favorite_no_item_text_view);
        cardLoadingBar = (ProgressBar)view.findViewById(R.id.favorite_product_card_loading);
        loadingBar = (ProgressBar)view.findViewById(R.id.favorite_product_loading);
        // The full-screen spinner stays visible until the first success, error or failure hides
        // it.
        loadingBar.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View link = view.findViewById(R.id.link_delivery_list);
        link.setOnClickListener((View v) -> startModalActivity(DeliveryListFragment.class));
        // The views were bound in onCreateView before this call, so the callbacks can touch them
        // when the first page arrives.
        productLoader.fetchPage();
    }

    /**
     * Handed to the adapter in onSuccess; it carries a reference back to this fragment.
     */
    public FavoriteProductAdapter.ProductListener cardClickListener = new ProductDeleteHandler(this);

    // アダプタが削除後にキャストして fragment を参照する
    public static class ProductDeleteHandler implements FavoriteProductAdapter.ProductListener {
        /**
         * Back-reference to the owning fragment, set once in the constructor.
         */
        public final FavoriteTabProductFragment fragment;

        public ProductDeleteHandler(FavoriteTabProductFragment fragment) {
            this.fragment = fragment;
        }
    }

    // - リスト下部到達に追従して CardView 展開
    public RecyclerView.OnScrollListener scrollListener =  new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Taken together, these two checks leave the refresh layout disabled whatever the top
            // position, so only the bottom check below turns it on again.
            if (!recyclerView.canScrollVertically(-1)) {
                refreshLayout.setEnabled(true);
            }
            if (refreshLayout.isEnabled()) {
                refreshLayout.setEnabled(false);
            }

            // At the bottom edge, a next page is requested only while the loader's hasMore is
            // true; loadingMore makes onSuccess only notify the adapter instead of rebuilding it.
            if (!recyclerView.canScrollVertically(1)) {
                refreshLayout.setEnabled(true);
                if (productLoader.hasMore) {
                    cardLoadingBar.setVisibility(View.VISIBLE);
                    loadingMore = true;
                    productLoader.fetchPage();
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {}
    };

    // Api loader state

    public PagedLoader.LoadListener requestCallback = new PagedLoader.LoadListener() {
        @Override
        public void onError(int errorCode) {
            // Same handling as onFail: clears loadingMore, hides both spinners, disables refresh
            // and shows the failure text where the list was.
            loadingMore = false;
            cardLoadingBar.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
            refreshLayout.setEnabled(false);
            recyclerView.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
            emptyTextView.setText(R.string.api_error_message_failed_get_data);
        }

        @Override
        public void onFail(PagedLoader<?> loader) {
            loadingMore = false;
            cardLoadingBar.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
            refreshLayout.setEnabled(false);
            recyclerView.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
            emptyTextView.setText(R.string.api_error_message_failed_get_data);
        }

        @Override
        public void onSuccess(JSONObject response) {
            // The loader's cached items, not the response JSON, are the data source for the list.
            favoriteProducts = productLoader.loadCachedItems();
            cardLoadingBar.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
            // scrollListener is only attached in the last branch, so when loadingMore is true an
            // adapter is already set and only needs a refresh.
            if (loadingMore) {
                recyclerView.getAdapter().notifyDataSetChanged();
                loadingMore = false;
            } else if (favoriteProducts.size() == 0) {
                recyclerView.setVisibility(View.GONE);
                emptyTextView.setVisibility(View.VISIBLE);
                refreshLayout.setEnabled(false);
            } else {
                emptyTextView.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setHasFixedSize(true);
                recyclerView.setNestedScrollingEnabled(true);
                // First non-empty load: the layout manager, adapter with cardClickListener, and
                // scroll listener are attached here, so bottom-of-list paging starts only after
                // this point.
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                FavoriteProductAdapter adapter = new FavoriteProductAdapter(getContext(), favoriteProducts);
                adapter.listener = cardClickListener;
                recyclerView.setAdapter(adapter);
                recyclerView.addOnScrollListener(scrollListener);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    };
}
