/*
 * Shows a search field that fetches remote suggestions as the user types, plus barcode-scan and
 * voice-search buttons, and opens a chosen suggestion in a web view. Text changes go to
 * suggestLoader.api2API, whose suggestCallback turns the JSON into ItemRef rows for a
 * SearchSuggestAdapter. A tapped row goes through suggestItemListener to openWebView, which picks
 * a navigation action by page type. suggestLoader is created in onCreate and the views are bound
 * in onCreateView, both before any listener can fire. query holds only submitted text and is read
 * by both the text listener and onPortraitReady.
 */
package net.velnebex.passport.android.view.fragment.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.navigation.NavController;

import app.util.IdentityTracker;
import app.page.PageType;
import app.page.WebUrlUtil;
import app.model.Category;
import app.model.CategorySkuList;
import app.model.ItemRef;
import app.model.ItemSku;
import app.model.analytics.AnalyticsParams;
import app.api.ResponseCallback;
import app.api.voice.VoiceBaseApi;
import app.shop.search.SearchSuggestAdapter;
import search.listeners.SearchFocusChangeListener;
import search.listeners.SearchTouchListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.view.helper.CustomNavHostFragment;

import org.json.JSONObject;

public class SearchFragment extends MujiBaseFragment {

    public View rootView = null;

    public SearchView searchView;
    /**
     * Set only by onQueryTextSubmit, so it holds the last submitted text, not what is currently
     * typed.
     */
    public String query;
    public EditText searchEditText;
    public AppCompatButton scanBarcodeButton;
    public AppCompatButton voiceSearchButton;
    /**
     * Kept so onPortraitReady can put the close drawable back after clearing it for an empty
     * query.
     */
    public Drawable closeIcon;
    /**
     * Both codes are read in onCreateView and joined as "location/language" into category
     * suggestion URLs.
     */
    public String locationCode;
    public String languageCode;
    public VoiceBaseApi suggestLoader;
    public RecyclerView suggestRecycler;
    public View backgroundView;

    public View.OnClickListener scanBarcodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Focus is dropped from the query field before the camera opens.
            searchView.clearFocus();
            openCamera();
        }
    };

    public View.OnClickListener voiceSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchView.clearFocus();
            // open the voice UI in a modal activity
            Intent intent = new Intent(getActivity(), ModalActivity.class);
            // The voice screen is not navigated to here; its fragment class travels as the
            // "fragmentClass" extra of a ModalActivity intent.
            intent.putExtra("fragmentClass", VoiceUiFragment.class);
            getContext().startActivity(intent);
        }
    };

    public View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back is handled in two steps: while the field has focus, a press only drops focus,
            // and the next press goes back.
            if (searchEditText.isFocused()) {
                searchView.clearFocus();
            } else {
                getActivity().onBackPressed();
            }

        }
    };

    public SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String q) {
            query = q;
            return true;
        }

        @Override
        public boolean onQueryTextChange(String q) {
            // Any non-empty text that differs from the last submitted query triggers a remote
            // load. Empty text, or text equal to the submitted query, removes the adapter so the
            // list empties. Example: after submitting "tea", editing back to "tea" clears the list
            // instead of loading.
            if (q.length() >= 1 && !q.equals(query)) {
                String encodedQuery = null;
                try {
                    // URLEncoder puts spaces as "+" and non-ASCII characters as percent-encoded
                    // UTF-8 bytes, so "tea cup" is sent as "tea+cup".
                    encodedQuery = URLEncoder.encode(q, "utf-8");
                } catch (Exception e) {
                }
                // load from remote
                suggestLoader.api2API(encodedQuery, suggestCallback);
            } else {
                // clear
                suggestRecycler.setAdapter(null);
            }
            // Returning true marks the change as handled by this listener.
            return true; // cancel event
        }
    };

    public TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Either the keyboard's search action or a hardware Enter key-down counts as a search.
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                            event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                // With Shift held, false is returned so Enter falls through to default handling.
                if (event != null && event.isShiftPressed()) {
                    return false;
                }

                // A handled search only drops focus; the text stays in the field and no request is
                // made here.
                searchView.clearFocus();
                return true;
            }
            return false;
        }
    };

    /*
     *##################################################
     * listener for suggest
     *##################################################
     */
    public ResponseCallback suggestCallback = new ResponseCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) {

            // A response that arrives after the field was cleared is ignored.
            if (TextUtils.isEmpty(searchView.getQuery())) {
                return;
            }

            // parse the response
            CategorySkuList categorySkuList = new CategorySkuList(jsonObject);

            List<Category> categories = categorySkuList.categories;
            List<ItemSku> skus = categorySkuList.skus;

            ArrayList<ItemRef> refs = new ArrayList<>();
            // A category URL is corporate domain + "location/language" + the formatted category
            // path. With codes "L" and "G" that gives domain + "L/G" + path. SKU rows instead
            // carry the bare skuCode.
            String base = suggestLoader.context.getResources().getString(R.string.url_corporate_domain);
            String locale = locationCode + "/" + languageCode;
            for (Category category : categories) {
                String suggestCategoryUrl = base + locale + suggestLoader.context.getResources().getString(R.string.url_suggest_category, category.categoryCode);
                refs.add(new ItemRef(
                        ItemRef.ItemKind.CATEGORY.getType(),
                        category.categoryNameTree,
                        suggestCategoryUrl));
            }
            for (ItemSku sku : skus) {
                String path = sku.skuCode;
                refs.add(new ItemRef(
                        ItemRef.ItemKind.SKU.getType(),
                        sku.itemSkuName,
                        path));
            }
            // Every response installs a fresh layout manager and adapter, replacing the previous
            // rows. Categories are listed before SKUs.
            suggestRecycler.setHasFixedSize(true);
            suggestRecycler.setNestedScrollingEnabled(true);
            suggestRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
            SearchSuggestAdapter adapter = new SearchSuggestAdapter(getContext(), refs, suggestItemListener);
            suggestRecycler.setAdapter(adapter);
            suggestRecycler.getAdapter().notifyDataSetChanged();
        }

        @Override
        public void onError(int errorCode) {
        }

        @Override
        public void onFailure(String error) {
        }
    };

    /**
     * SuggestionHandler keeps a reference to this fragment for the listener.
     */
    public SearchSuggestAdapter.SearchSuggestListener suggestItemListener = new SuggestionHandler(this) {
        @Override
        public void onItemSelected(ItemRef item) {
            // trigger web view
            searchView.clearFocus();
            // The URL opened is the corporate domain string followed by the tapped item's code.
            openWebView(SearchFragment.this, getContext().getResources().getString(R.string.url_corporate_domain) + item.code);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The SearchView's internal parts are reached through the appcompat ids search_src_text,
        // search_close_btn, search_mag_icon, search_go_btn and search_plate, then restyled.
        rootView = inflater.inflate(R.layout.fragment_search, container, false);

        searchView = (SearchView) rootView.findViewById(R.id.main_search_view);
        searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchEditText.setPadding(0, 0, 0, 0);
        searchEditText.setHintTextColor(getContext().getResources().getColor(R.color.gray350));
        searchEditText.setTextColor(getContext().getResources().getColor(R.color.gray500));
        SearchFocusChangeListener onEditTextFocusChangeListener = new SearchFocusChangeListener(
                this, searchView);
        searchEditText.setOnFocusChangeListener(onEditTextFocusChangeListener);

        ImageView closeButton = (ImageView) searchView.findViewById(
                R.id.search_close_btn);
        closeButton.setImageResource(R.drawable.icon_search_close);
        closeIcon = closeButton.getDrawable();
        ImageView searchIcon = (ImageView) searchView.findViewById(
                R.id.search_mag_icon);
        searchIcon.setImageResource(R.drawable.icon_search);
        ImageView goButton = (ImageView) searchView.findViewById(R.id.search_go_btn);
        goButton.setColorFilter(getContext().getResources().getColor(R.color.gray350), PorterDuff.Mode.SRC_ATOP);
        searchView.findViewById(R.id.search_plate).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        // Together these two calls keep the field expanded instead of collapsing to an icon.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        // With the submit button off, submission can only come from the keyboard, through
        // onQueryTextSubmit.
        searchView.setSubmitButtonEnabled(false);
        searchView.setQueryHint(getResources().getString(R.string.main_search_view_hint));
        searchView.setOnQueryTextListener(queryTextListener);

        this.scanBarcodeButton = (AppCompatButton) this.rootView.findViewById(R.id.scan_barcode_button);
        voiceSearchButton = (AppCompatButton) this.rootView.findViewById(R.id.search_voice_button);
        suggestRecycler = (RecyclerView) this.rootView.findViewById(R.id.suggest_recycler);
        backgroundView = this.rootView.findViewById(R.id.background_view);

        // for tapping at suggest view.
        suggestRecycler.setOnTouchListener(new SearchTouchListener(this));

        // for tapping at background view.
        backgroundView.setOnTouchListener(new SearchTouchListener(this));

        // The codes come from the _fi string resources, so every category URL uses that one
        // locale.
        locationCode = getContext().getString(R.string.url_location_code_fi);
        languageCode = getContext().getString(R.string.url_language_code_fi);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Listeners are attached here because the buttons are only assigned in onCreateView.
        scanBarcodeButton.setOnClickListener(scanBarcodeClickListener);
        voiceSearchButton.setOnClickListener(voiceSearchClickListener);

        Activity activity = getActivity();
        // The back button belongs to the activity layout rather than this fragment's view, so it
        // is looked up through the activity.
        View backButton = activity.findViewById(R.id.buttonBack);
        backButton.setOnClickListener(backClickListener);
    }

    @Override
    public void onResume() {
        Context context = getContext();
        IdentityTracker identityTracker = new IdentityTracker(context);
        // The search page state is tracked on every resume, before super.onResume.
        identityTracker.trackState(
                getActivity(),
                getString(R.string.page_name_search),
                new AnalyticsParams());
        super.onResume();
        // When cameraPermissionGranted is set, the flag is consumed and focus, keyboard and action
        // bar are left as they are for this one resume.
        if (cameraPermissionGranted) {
            cameraPermissionGranted = false;
        } else {
            // need to re-set focus.
            searchEditText.setFocusable(true);
            searchEditText.setFocusableInTouchMode(true);
            searchEditText.requestFocus();

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED opens the keyboard even though the focus was requested programmatically.
            imm.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);

            // apply views
            hideActionBar();
            showBackButton();
            setActionBarTitle(getString(R.string.search_title));
        }
    }

    @Override
    public void onPortraitReady() {
        // apply views
        hideActionBar();
        // Unlike onResume, this shows the left button rather than the back button.
        showLeftButton();
        setActionBarTitle(getString(R.string.search_title));

        this.searchView.clearFocus();
        ImageView closeButton = (ImageView) this.searchView.findViewById(
                R.id.search_close_btn);
        // With no submitted query, the close button is disabled and its image removed. Otherwise
        // it is enabled and the icon saved in onCreateView is restored.
        if (TextUtils.isEmpty(query)) {
            closeButton.setEnabled(false);
            closeButton.setImageDrawable(null);
        } else {
            closeButton.setEnabled(true);
            closeButton.setImageDrawable(closeIcon);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here with the fragment's context, before onCreateView, so it exists when the query
        // listener first fires.
        this.suggestLoader = new VoiceBaseApi(getContext());
    }

    @Override
    public void onPause() {
        // Dropping focus on pause keeps the field from holding focus while the fragment is off
        // screen.
        searchEditText.clearFocus();
        super.onPause();
    }

    /**
     * Suggestion listener that keeps the fragment, for SearchSuggestClickListener.
     */
    public abstract static class SuggestionHandler implements SearchSuggestAdapter.SearchSuggestListener {
        public final SearchFragment fragment;

        public SuggestionHandler(SearchFragment fragment) {
            this.fragment = fragment;
        }

        public abstract void onItemSelected(ItemRef item);
    }

    /**
     * The query field got focus: the keyboard opens and the search screen's action bar is
     * restored.
     */
    public static void onSearchViewFocused(SearchFragment fragment) {
        InputMethodManager imm = (InputMethodManager) fragment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(fragment.searchEditText, 0);
        // Focusing the field restores the search screen's action bar state through resetScreen.
        resetScreen(fragment);
    }

    /**
     * The query field lost focus: the keyboard closes.
     */
    public void onSearchViewUnfocused() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    /**
     * A category suggestion carries its full category page URL, which opens in the web view.
     */
    public static void searchCategory(SearchFragment fragment, String url) {
        openWebView(fragment, url);
    }

    /**
     * restore the action bar of the search screen
     */
    public static void resetScreen(SearchFragment fragment) {
        fragment.hideActionBar();
        fragment.showBackButton();
        fragment.setActionBarTitle(fragment.getString(R.string.search_title));
    }

    /**
     * open web view fragment
     */
    public static void openWebView(SearchFragment fragment, String url) {
        FragmentManager manager = fragment.getActivity().getSupportFragmentManager();
        // The NavController is taken from the activity's nav host fragment found under
        // nav_host_fragment.
        CustomNavHostFragment customNavHostFragment = ((CustomNavHostFragment) manager.findFragmentById(R.id.nav_host_fragment));
        NavController controller = customNavHostFragment.getNavController();

        int pageType = WebUrlUtil.resolvePageType(fragment.getContext(), url);

        // A null URL is rejected with IllegalArgumentException before any arguments are built or
        // navigation happens.
        if (url == null) {
            throw new IllegalArgumentException("Argument \"web_view_url\" is marked as non-null but was passed a null value.");
        }
        Bundle args = new Bundle();
        args.putString("web_view_url", url);

        // Four routes are possible. Product detail gets a null share_title; product list gets only
        // the URL; other detail gets a null share_title and the URL as share_url. Any other page
        // type falls through to the other-list web view.
        if (PageType.ProductDetail.getType() == pageType) {
            args.putString("share_title", null);
            controller.navigate(R.id.action_search_fragment_to_product_detail_web_view, args, null);
        } else if (PageType.ProductList.getType() == pageType) {
            controller.navigate(R.id.action_search_fragment_to_product_list_web_view, args, null);
        } else if (PageType.OtherDetail.getType() == pageType) {
            args.putString("share_title", null);
            args.putString("share_url", url);
            controller.navigate(R.id.action_search_fragment_to_other_detail_web_view, args, null);
        } else {
            controller.navigate(R.id.action_search_fragment_to_other_list_web_view, args, null);
        }
    }
}
