/*
 * Shows the user's favorite articles in a RecyclerView with paging and a restored scroll position.
 * Each onResume creates a fresh FavoriteArticleRequest and fetches from scratch. loadCallback
 * either builds a new adapter or, when isLoadingMore is set, just refreshes the existing one.
 * scrollListener fetches the next page when the list hits the bottom and the loader reports
 * hasMore. onPause saves the first visible item and its offset, and the next full load scrolls
 * back there.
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

import app.util.IdentityTracker;
import app.model.analytics.AnalyticsParams;
import app.api.PagedLoader;
import app.net.favorite.FavoriteArticleRequest;
import app.delivery.FavoriteArticleAdapter;

import java.util.List;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.model.favorite.FavoriteArticle;

import org.json.JSONObject;

public class FavoriteTabArticleFragment extends MujiBaseFragment {

	/** Article list */
	public List<FavoriteArticle> articles;
	public RecyclerView recyclerView;
	public FavoriteArticleRequest articleLoader;
	public TextView emptyMessageView;
	/**
	 * Set by the scroll listener before a next-page fetch. It tells onSuccess to refresh the
	 * existing adapter instead of rebuilding it, and every callback clears it.
	 */
	public boolean isLoadingMore = false;
	public LinearLayoutManager layoutManager;
	/**
	 * Saved in onPause and applied after the next full load, so returning to the tab keeps the
	 * reader's place.
	 */
	public int firstVisiblePosition;
	public int scrollOffset;
	public ProgressBar cardLoadingIndicator;
	public ProgressBar pageLoadingIndicator;
	public SwipeRefreshLayout refreshLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_favorite_tab_article, container, false);
		refreshLayout = v.findViewById(R.id.favorite_article_refresh);
		recyclerView = v.findViewById(R.id.favorite_article_card_recycler_view);
		emptyMessageView = v.findViewById(R.id.favorite_no_item_text_view);
		cardLoadingIndicator = v.findViewById(R.id.favorite_article_card_loading);
		pageLoadingIndicator = v.findViewById(R.id.favorite_article_loading);
		// The scroll listener is attached once per view and relies on articleLoader, which
		// onResume assigns.
		recyclerView.addOnScrollListener(scrollListener);
		return v;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onPortraitReady() {
		hideActionBar();
		showLeftButton();
		setActionBarTitle(getString(R.string.favorite_title));
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		IdentityTracker tracker = new IdentityTracker(getContext());
		tracker.trackState(getActivity(),
				getString(R.string.page_name_favorite_Article),
				new AnalyticsParams());

		// A new loader on every resume reloads the list from the first page. Its listener is set
		// before fetchPage so the result reaches loadCallback.
		articleLoader = new FavoriteArticleRequest(getContext());
		articleLoader.listener = loadCallback;
		pageLoadingIndicator.setVisibility(View.VISIBLE);
		articleLoader.fetchPage();

		super.onResume();
	}

	/**
	 * Article adapter listener
	 */
	public FavoriteArticleAdapter.ArticleListener itemListener = new ArticleDeleteHandler(this);

	/**
	 * Handed to the adapter, which casts it back to reach this fragment after a delete
	 */
	public static class ArticleDeleteHandler implements FavoriteArticleAdapter.ArticleListener {
		public final FavoriteTabArticleFragment fragment;

		public ArticleDeleteHandler(FavoriteTabArticleFragment fragment) {
			this.fragment = fragment;
		}
	}

	/**
	 * Callback for loading favorite articles
	 */
	public PagedLoader.LoadListener loadCallback = new PagedLoader.LoadListener() {
		@Override
		public void onSuccess(JSONObject response) {
			// articles is replaced with the loader's cached items on every success, including
			// next-page loads.
			articles = articleLoader.loadCachedItems();
			cardLoadingIndicator.setVisibility(View.GONE);
			pageLoadingIndicator.setVisibility(View.GONE);

			if (!isLoadingMore) {
				if (articles.size() == 0) {
					recyclerView.setVisibility(View.GONE);
					emptyMessageView.setVisibility(View.VISIBLE);
					// With no articles, pull-to-refresh is disabled along with hiding the list.
					refreshLayout.setEnabled(false);
				} else {
					emptyMessageView.setVisibility(View.INVISIBLE);
					recyclerView.setVisibility(View.VISIBLE);
					recyclerView.setHasFixedSize(true);
					recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
					FavoriteArticleAdapter adapter = new FavoriteArticleAdapter(getContext(), articles);
					adapter.listener = itemListener;
					recyclerView.setAdapter(adapter);


					// set recycler view scroll position
					LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
					// Restores the position saved in onPause. For example, position 5 with offset
					// -40 places item 5 forty pixels above the list's top edge.
					manager.scrollToPositionWithOffset(firstVisiblePosition, scrollOffset);

					recyclerView.getAdapter().notifyDataSetChanged();
				}
			} else {
				// For a next-page load, the adapter set up by the first load is only notified, and
				// the flag is cleared for the next page.
				recyclerView.getAdapter().notifyDataSetChanged();
				isLoadingMore = false;
			}
		}

		@Override
		public void onFail(PagedLoader<?> loader) {
			// Failure and error are handled the same way: the list is hidden and the empty view
			// shows the data-load error text.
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
				refreshLayout.setEnabled(true);
			}

			if (refreshLayout.isEnabled()) {
				refreshLayout.setEnabled(false);
			}

			// At the bottom, while the loader still has pages, the small card indicator is shown
			// and the next page is fetched, with isLoadingMore routing the result to the
			// notify-only branch.
			if (!recyclerView.canScrollVertically(1) && articleLoader.hasMore) {
				refreshLayout.setEnabled(true);
				cardLoadingIndicator.setVisibility(View.VISIBLE);
				isLoadingMore = true;
				articleLoader.fetchPage();
			}
		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		}
	};

	@Override
	public void onPause() {
		// The layout manager is null until the first successful load sets one, and then nothing is
		// saved.
		layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
		if (layoutManager != null) {
			firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
			View v = recyclerView.getChildAt(0);
			// The offset is the first child's top minus the list's top padding. For example, a top
			// of 10 with padding 16 saves -6, and having no child saves 0.
			scrollOffset = (v == null) ? 0 : (v.getTop() - recyclerView.getPaddingTop());
		}
		super.onPause();
	}
}
