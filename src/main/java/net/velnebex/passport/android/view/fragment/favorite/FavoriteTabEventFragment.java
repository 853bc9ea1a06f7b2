/*
 * Shows the user's favorite events in a RecyclerView that loads more pages as the user scrolls.
 * One FavoriteEventRequest is created in onCreate and first fetched in onViewCreated, after the
 * views its callback touches exist. A first successful load builds the adapter and attaches
 * scrollListener. Later pages, requested when the list reaches the bottom and the loader has more,
 * only notify that adapter. Failures hide the list and show an error message.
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

import app.api.PagedLoader;
import app.net.favorite.FavoriteEventRequest;
import app.delivery.FavoriteEventAdapter;

import java.util.List;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.model.favorite.FavoriteEvent;

import org.json.JSONObject;

public class FavoriteTabEventFragment extends MujiBaseFragment {

	/** Event list */
	public List<FavoriteEvent> events;
	/** RecyclerView  */
	public RecyclerView recyclerView;
	public TextView emptyMessageView;
	/** RecyclerView loader */
	public FavoriteEventRequest loader;
	/** boolean to check if loading more items or not. */
	public boolean isLoadingMore = false;
	/** Page loading indicator */
	public ProgressBar pageLoadingIndicator;
	/** card loading indicator */
	public ProgressBar cardLoadingIndicator;
	public SwipeRefreshLayout refreshLayout;


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created once per fragment instance, not per resume. Its callback is wired before any
		// fetch is made.
		loader = new FavoriteEventRequest(getContext());
		loader.listener = loadCallback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_favorite_tab_event, container, false);
		refreshLayout = v.findViewById(R.id.favorite_event_refresh);
		recyclerView = v.findViewById(R.id.favorite_event_card_recycler_view);
		emptyMessageView = v.findViewById(R.id.favorite_no_item_text_view);
		cardLoadingIndicator = v.findViewById(R.id.favorite_event_card_loading);
		pageLoadingIndicator = v.findViewById(R.id.favorite_event_loading);
		// The full-page indicator stays visible until the first callback hides it.
		pageLoadingIndicator.setVisibility(View.VISIBLE);
		return v;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The first page is fetched here because loadCallback writes to views found in
		// onCreateView.
		loader.fetchPage();
	}

	@Override
	public void onPortraitReady() { }

	/**
	 * RecyclerView  adapter listener
	 */
	public FavoriteEventAdapter.EventListener itemListener = new EventDeleteHandler(this);

	/**
	 * Handed to the adapter, which casts it back to reach this fragment after a delete
	 */
	public static class EventDeleteHandler implements FavoriteEventAdapter.EventListener {
		/**
		 * Kept final, so the adapter can reach the fragment that created it.
		 */
		public final FavoriteTabEventFragment fragment;

		public EventDeleteHandler(FavoriteTabEventFragment fragment) {
			this.fragment = fragment;
		}
	}

	/**
	 * Callback for loading events
	 */
	public PagedLoader.LoadListener loadCallback = new PagedLoader.LoadListener() {
		@Override
		public void onSuccess(JSONObject response) {
			// events is replaced with everything cached by the loader on each success.
			events = loader.loadCachedItems();
			cardLoadingIndicator.setVisibility(View.GONE);
			pageLoadingIndicator.setVisibility(View.GONE);

			if (!isLoadingMore) {
				if (events.size() == 0) {
					recyclerView.setVisibility(View.GONE);
					emptyMessageView.setVisibility(View.VISIBLE);
					refreshLayout.setEnabled(false);
				} else {
					emptyMessageView.setVisibility(View.INVISIBLE);
					recyclerView.setVisibility(View.VISIBLE);
					recyclerView.setHasFixedSize(true);
					// Nested scrolling stays on, so scroll events reach scrollListener as the list
					// itself moves.
					recyclerView.setNestedScrollingEnabled(true);
					recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
					FavoriteEventAdapter adapter = new FavoriteEventAdapter(getContext(), events);
					adapter.listener = itemListener;
					recyclerView.setAdapter(adapter);
					// The scroll listener is attached only after the first non-empty load. An
					// empty result therefore never triggers next-page loading.
					recyclerView.addOnScrollListener(scrollListener);
					recyclerView.getAdapter().notifyDataSetChanged();
				}
			} else {
				// For a next-page result, the existing adapter is only notified, and the flag is
				// cleared so the next bottom-reach can fetch again.
				recyclerView.getAdapter().notifyDataSetChanged();
				isLoadingMore = false;
			}
		}

		@Override
		public void onFail(PagedLoader<?> loader) {
			// Clearing the flag lets a later bottom-reach start a new fetch. The list is replaced
			// by the data-load error text.
			isLoadingMore = false;
			cardLoadingIndicator.setVisibility(View.GONE);
			pageLoadingIndicator.setVisibility(View.GONE);
			refreshLayout.setEnabled(false);
			recyclerView.setVisibility(View.GONE);
			emptyMessageView.setVisibility(View.VISIBLE);
			emptyMessageView.setText(R.string.api_error_message_failed_get_data);
		}

		@Override
		public void onError(int errorCode) {
			isLoadingMore = false;
			cardLoadingIndicator.setVisibility(View.GONE);
			pageLoadingIndicator.setVisibility(View.GONE);
			refreshLayout.setEnabled(false);
			recyclerView.setVisibility(View.GONE);
			emptyMessageView.setVisibility(View.VISIBLE);
			emptyMessageView.setText(R.string.api_error_message_failed_get_data);
		}
	};

	/**
	 * SwipeRefreshLayout scroll listener
	 */
	public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

			if (!recyclerView.canScrollVertically(-1)) {
				// scrolled to the top
				refreshLayout.setEnabled(true);
			}

			if (refreshLayout.isEnabled()) {
				refreshLayout.setEnabled(false);
			}

			// Reaching the bottom re-enables the refresh layout even when no more pages remain.
			if (!recyclerView.canScrollVertically(1)) {
				// scrolled to the bottom
				refreshLayout.setEnabled(true);
				// hasMore comes from the loader, so a fetch is made only while pages remain.
				// isLoadingMore is set first so the result is treated as a next page.
				if (loader.hasMore) {
					// has more items
					cardLoadingIndicator.setVisibility(View.VISIBLE);
					isLoadingMore = true;
					loader.fetchPage();
				}
			}
		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		}
	};
}
