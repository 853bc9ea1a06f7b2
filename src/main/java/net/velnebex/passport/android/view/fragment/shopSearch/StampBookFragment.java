/*
 * Shows a stamp book screen with two tabs, check-in stamps and country/prefecture stamps, each
 * drawn as a two-column grid. onCreate builds one loader per tab, onViewCreated requests the first
 * check-in page, and the sort buttons switch tabs, fetching a tab's data only if it has not loaded
 * yet. Loader callbacks fill the stamp lists, set the loaded flags, build adapters and call
 * updateDisplay, which decides which grid or the empty message is visible. After the first
 * check-in success the check-in listener is swapped to a refresh callback, so pages loaded on
 * scroll only refresh the existing adapter.
 */
package net.velnebex.passport.android.view.fragment.shopSearch;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.CheckinHistoryRequest;
import app.api.CountryCheckinRequest;
import app.api.PagedLoader;
import app.model.ShopCheckin;
import app.model.analytics.AnalyticsParams;
import app.stamp.ui.StampAdapter;
import app.util.IdentityTracker;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class StampBookFragment extends MujiBaseFragment {

    /**
     * Selected tab; starts on CheckIn, is flipped by sortClickListener and is read by
     * updateDisplay to choose what to show.
     */
    SortType currentSort = SortType.CheckIn;

    /**
     * Replaced with the check-in loader's cached items on each check-in success.
     */
    private List<ShopCheckin> checkInStamps = new ArrayList<ShopCheckin>();
    /**
     * Filled by prefectureCallback with three-letter codes first, then two-letter codes.
     */
    private List<ShopCheckin>  prefectureStamps = new ArrayList<ShopCheckin>();

    /**
     * Set true on a tab's first successful load and false on its error; sortClickListener uses
     * these flags to choose between redrawing and fetching.
     */
    private boolean checkInLoaded = false;
    private boolean prefecturesLoaded = false;
    /**
     * Taken from the "count" field of the last first-page check-in response, or 0 when that field
     * is absent.
     */
    private int stampCount;

    /**
     * Kept so checkInRefreshCallback can notify it; it is assigned only when setupRecycler builds
     * the check-in grid.
     */
    private StampAdapter checkInAdapter;

    private CheckinHistoryRequest checkInManager;
    private CountryCheckinRequest prefectureManager;

    private TextView countText;
    private TextView descriptionText;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView checkInRecycler;
    private RecyclerView prefectureRecycler;
    private TextView emptyMessage;
    private ProgressBar loadingBar;

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkInManager = new CheckinHistoryRequest(getActivity());
        prefectureManager = new CountryCheckinRequest(getActivity());
        // The prefecture listener is fixed here, while the check-in listener is set in
        // onViewCreated and later swapped.
        prefectureManager.listener = prefectureCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.stamp_fragment, container, false);

        rootView.findViewById(R.id.sort_check_in_un_selected).setOnClickListener(sortClickListener);
        rootView.findViewById(R.id.sort_prefectures_un_selected).setOnClickListener(sortClickListener);

        countText = (TextView) rootView.findViewById(R.id.stamp_count);
        descriptionText = (TextView) rootView.findViewById(R.id.stamp_description);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.check_in_swipe_refresh);
        checkInRecycler = (RecyclerView) rootView.findViewById(R.id.stamp_recycler_check_in);
        prefectureRecycler = (RecyclerView) rootView.findViewById(R.id.stamp_recycler_prefectures);
        emptyMessage = (TextView) rootView.findViewById(R.id.stamp_empty_message);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.stamp_loading);
        // The spinner stays visible until the first check-in callback hides it.
        loadingBar.setVisibility(View.VISIBLE);

        return rootView;
    }

    @Override
    public void onPortraitReady() {
        hideActionBar();
        setActionBarTitle(getContext().getString(R.string.stamp_fragment));
        showBackButton();
    }

    @Override
    public void onResume() {
        Context ctx= getContext();
        IdentityTracker analytics =  new IdentityTracker( ctx );
        // Each resume logs the check-in page name, whichever tab is selected.
        analytics.trackState( getActivity(),getString( R.string.page_name_stamp_check_in), new AnalyticsParams() );
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener must be assigned before fetchPage so that the first page's result reaches
        // checkInCallback.
        checkInManager.listener = checkInCallback;
        checkInManager.fetchPage();
    }

    // Loads the next check-in page once the list is scrolled to the bottom
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Together with the next check, this leaves the refresh layout disabled after every
            // scroll event; it is enabled again below only when a further page is requested.
            if (!recyclerView.canScrollVertically(-1)) {
                swipeRefresh.setEnabled(false);
            }

            if (swipeRefresh.isEnabled()) {
                swipeRefresh.setEnabled(false);
            }

            // A false result for direction 1 means the list cannot scroll further down, so the
            // bottom has been reached.
            if (!recyclerView.canScrollVertically(1)) {
                boolean hasNext = checkInManager.hasMore;
                if (hasNext) {
                    swipeRefresh.setEnabled(true);
                    checkInManager.fetchPage();
                }
            }
        }
    };

    /**
     * For the selected tab, shows the description and either that tab's grid or the empty message.
     * For example, on Prefectures with no stamps, the check-in grid is INVISIBLE, the prefecture
     * grid is GONE, and control falls through to show the empty message.
     */
    private void updateDisplay() {
        if (currentSort.equals(SortType.CheckIn)) {
            descriptionText.setVisibility(View.VISIBLE);
            descriptionText.setText(getString(R.string.stamp_description_check_in));
            if (checkInStamps.size() != 0) {
                checkInRecycler.setVisibility(View.VISIBLE);
                prefectureRecycler.setVisibility(View.INVISIBLE);
                emptyMessage.setVisibility(View.INVISIBLE);
                return;
            } else {
                checkInRecycler.setVisibility(View.GONE);
                prefectureRecycler.setVisibility(View.INVISIBLE);
            }

        } else {
            // Passing false hides the count text on this tab, so the size argument has no visible
            // effect.
            updateStampCount(false, prefectureStamps.size());
            descriptionText.setVisibility(View.VISIBLE);
            descriptionText.setText(getString(R.string.stamp_description_prefectures));
            if (prefectureStamps.size() != 0) {
                checkInRecycler.setVisibility(View.INVISIBLE);
                prefectureRecycler.setVisibility(View.VISIBLE);
                emptyMessage.setVisibility(View.INVISIBLE);
                return;
            } else {
                checkInRecycler.setVisibility(View.INVISIBLE);
                prefectureRecycler.setVisibility(View.GONE);
            }
        }

        // Reached only when the selected tab's list is empty.
        emptyMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Both unselected buttons share this listener, and it simply toggles the tab. It swaps the
     * selected and unselected indicators, logs the new page name, and then redraws if the tab's
     * data is loaded or shows the spinner and fetches it.
     */
    private final View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentSort.equals(SortType.CheckIn)) {
                currentSort = SortType.Prefectures;
                rootView.findViewById(R.id.sort_check_in_selected).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.sort_check_in_un_selected).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.sort_prefectures_selected).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.sort_prefectures_un_selected).setVisibility(View.INVISIBLE);
                // The count is hidden on the prefecture tab.
                updateStampCount(false, stampCount);
                Context ctx= getContext();
                IdentityTracker analytics =  new IdentityTracker( ctx );
                analytics.trackState( getActivity(),getString( R.string.page_name_stamp_prefectures), new AnalyticsParams() );

                if (prefecturesLoaded) {
                    updateDisplay();
                } else {
                    loadingBar.setVisibility(View.VISIBLE);
                    prefectureManager.fetchPage();
                }
            } else {
                currentSort = SortType.CheckIn;
                rootView.findViewById(R.id.sort_check_in_selected).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.sort_check_in_un_selected).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.sort_prefectures_selected).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.sort_prefectures_un_selected).setVisibility(View.VISIBLE);
                // The check-in tab shows the count from the last first-page check-in response.
                updateStampCount(true, stampCount);
                Context ctx= getContext();
                IdentityTracker analytics =  new IdentityTracker( ctx );
                analytics.trackState( getActivity(),getString( R.string.page_name_stamp_check_in), new AnalyticsParams() );

                if (checkInLoaded) {
                    updateDisplay();
                } else {
                    loadingBar.setVisibility(View.VISIBLE);
                    // checkInLoaded is false only before the first success or after a
                    // checkInCallback error, and the listener is swapped only on success. So the
                    // listener here is still checkInCallback, and the result rebuilds the grid.
                    checkInManager.fetchPage();
                }
            }
        }
    };

    private void showError(String message) {
        showAlert(message);
    }

    /**
     * Handles the first check-in page. When the "count" field cannot be read as an int, it shows
     * the empty message and leaves checkInLoaded false. Otherwise it marks the tab loaded, swaps
     * the listener, takes the cached items, builds adapters and redraws.
     */
    private final PagedLoader.LoadListener checkInCallback = new PagedLoader.LoadListener() {
        @Override
        public void onSuccess(JSONObject result) {
            loadingBar.setVisibility(View.GONE);
            // Reset first so that a response without "count" shows 0 rather than an older total.
            stampCount = 0;
            try {
                if (result.has("count")) {
                    stampCount = result.getInt("count");
                }

            } catch (JSONException e) {
                showEmptyMessage();
                return;
            }
            checkInLoaded = true;
            updateStampCount(true, stampCount);
            // Later pages requested by scrollListener go to the refresh callback, which only
            // notifies the adapter instead of rebuilding the grids.
            checkInManager.listener = checkInRefreshCallback;
            checkInStamps = checkInManager.loadCachedItems();
            setupAdapters();
            updateDisplay();
        }

        @Override
        public void onError(int statusCode) {

                loadingBar.setVisibility(View.GONE);
                // Clearing the flag makes the next switch back to this tab fetch again.
                checkInLoaded = false;
                showEmptyMessage();
        }

        @Override
        public void onFail(PagedLoader<?> pagedLoader) {

                loadingBar.setVisibility(View.GONE);
                checkInLoaded = false;
                showEmptyMessage();
                // Unlike onError, a failure also shows an alert.
                showError(getString(R.string.api_error_message_failed));

        }
    };

    /**
     * Handles check-in pages after the first one. Status errors are ignored, and failures show an
     * alert without changing the loaded flag.
     */
    private final PagedLoader.LoadListener checkInRefreshCallback = new PagedLoader.LoadListener() {
        @Override
        public void onSuccess(JSONObject result) {
            checkInStamps = checkInManager.loadCachedItems();
           checkInAdapter.notifyDataSetChanged();
        }

        @Override
        public void onError(int statusCode) {

        }

        @Override
        public void onFail(PagedLoader<?> pagedLoader) {

            showError(getString(R.string.api_error_message_failed));
        }
    };

    /**
     * Takes the loader's cached items and orders them by code length, keeping the original order
     * within each group. Codes of lengths 3, 2 and 3 come out as both three-letter items followed
     * by the two-letter item. Items whose code is neither 2 nor 3 characters long are not added.
     */
    private final PagedLoader.LoadListener prefectureCallback = new PagedLoader.LoadListener() {
        @Override
        public void onSuccess(JSONObject result) {

                loadingBar.setVisibility(View.GONE);
                prefecturesLoaded = true;

                // Three-letter codes are listed before two-letter codes
                ArrayList<ShopCheckin> countries = new ArrayList<ShopCheckin>();
                ArrayList<ShopCheckin> prefectures = new ArrayList<ShopCheckin>();
                List<ShopCheckin> items = prefectureManager.loadCachedItems();
                for (ShopCheckin item : items) {
                    if (item.countryPrefCode.length() == 3) {
                        countries.add(item);
                    } else if (item.countryPrefCode.length() == 2) {
                        prefectures.add(item);
                    }
                }
                for (ShopCheckin item : countries) {
                    prefectureStamps.add(item);
                }
                for (ShopCheckin item : prefectures) {
                    prefectureStamps.add(item);
                }

                // setupAdapters rebuilds both grids, including the check-in grid when it has
                // items.
                setupAdapters();
                updateDisplay();

        }

        @Override
        public void onError(int statusCode) {
                loadingBar.setVisibility(View.GONE);
                // Clearing the flag makes the next switch to this tab fetch again.
                prefecturesLoaded = false;
                showEmptyMessage();

        }

        @Override
        public void onFail(PagedLoader<?> pagedLoader) {
                loadingBar.setVisibility(View.GONE);
                prefecturesLoaded = false;
                showEmptyMessage();
                showError(getString(R.string.api_error_message_failed));
        }
    };

    /**
     * A grid is built only for a non-empty list; an empty list gets no adapter, and updateDisplay
     * shows the empty message for it instead.
     */
    private void setupAdapters() {
        if (checkInStamps.size() != 0) {
            setupRecycler(checkInRecycler, checkInStamps, SortType.CheckIn);
        }
        if (prefectureStamps.size() != 0) {
            setupRecycler(prefectureRecycler, prefectureStamps, SortType.Prefectures);
        }
    }

    /**
     * When showHide is true, formats total into the stamp_count string and shows it. When false,
     * hides the text and ignores total.
     */
    private void updateStampCount(boolean showHide, int total) {
        if (showHide) {
            countText.setVisibility(View.VISIBLE);
            String formatted = getContext().getString(R.string.stamp_count, total);
            countText.setText(formatted);

        } else {
            countText.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the count, description and both grids whichever tab is selected; a later updateDisplay
     * call shows the description again.
     */
    private void showEmptyMessage() {
        countText.setVisibility(View.GONE);
        descriptionText.setVisibility(View.GONE);
        checkInRecycler.setVisibility(View.GONE);
        prefectureRecycler.setVisibility(View.GONE);
        emptyMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Each call installs a new layout manager and a new adapter. Only the check-in grid gets
     * scrollListener, because only that list is paged.
     */
    private void setupRecycler(RecyclerView recycler, List<ShopCheckin> list, SortType type) {
        recycler.setHasFixedSize(true);
        recycler.setNestedScrollingEnabled(true);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        recycler.setLayoutManager(layoutManager);

        if (SortType.CheckIn.equals(type)) {
            checkInAdapter = new StampAdapter(getContext(), list, type);
            recycler.setAdapter(checkInAdapter);
            // Removing the listener first keeps repeated setup from attaching scrollListener
            // twice, which would fetch twice per scroll.
            recycler.removeOnScrollListener(scrollListener);
            recycler.addOnScrollListener(scrollListener);

        } else {
            StampAdapter prefectureAdapter = new StampAdapter(getContext(), list, type);
            recycler.setAdapter(prefectureAdapter);

        }
        recycler.getAdapter().notifyDataSetChanged();
    }

    /**
     * Names the two tabs; the value is also passed to StampAdapter as its type.
     */
    public enum SortType {CheckIn, Prefectures }
}
