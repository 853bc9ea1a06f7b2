/*
 * Builds the intro screen where a new user picks up to three shops to follow and then enters the
 * main activity. onStart fetches recommended shops. The static checkLocationPermission then takes
 * them from the loader cache and, depending on two stored preferences, requests a location, asks
 * for the fine-location permission, or goes straight to onLocation(null). A location starts a
 * nearby-shop search, and showShopList places its results behind the recommended ones; with no
 * location, only the recommended shops are shown. The start button sends every checked store code
 * to IntroFollowStoreService, opens MainActivity on a tab chosen by whether nearby shops were
 * found, and finishes the host activity.
 */
package net.velnebex.passport.android.view.fragment.intro;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import app.api.NearbyShopRequest;
import app.api.RecommendedShopRequest;
import app.location.LocationCallback;
import app.location.LocationProvider;
import app.model.analytics.AnalyticsParams;
import app.util.IdentityTracker;
import app.myshop.follow.FollowShopAdapter;
import app.intro.listeners.IntroFollowCallback;
import app.intro.listeners.IntroFollowFallbackCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.dialog.LocationConfirmDialigFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.model.Shop;
import net.velnebex.passport.android.service.IntroFollowStoreService;

/**
 * アプリログインユーザーの最初のユーザー体験である、おすすめの店舗と現在地に近い店舗でフォローする店舗を選択するFragment
 *
 */
public class IntroStoreFollowFragment extends MujiBaseFragment implements LocationCallback, LocationConfirmDialigFragment.LocationConfirmListener {
    /**
     * Created anew by each requestLocation call, with this fragment as its callback; onDestroy
     * disconnects it, cancels its timeout timer and clears its received flag.
     */
    public LocationProvider locationRequester;

    public View rootView;

    /**
     * Loads recommended shops; its listener is set and a fetch is started on every onStart.
     */
    public RecommendedShopRequest followedShopLoader;
    /**
     * Searched around the device position in onLocation; its cached results become nearbyShops in
     * showShopList.
     */
    public NearbyShopRequest nearbyShopLoader;

    /**
     * Replaced, not refilled, by nearbyShopLoader's cached items in showShopList; a non-empty list
     * makes the start button open MainActivity on the membership card tab.
     */
    public List<Shop> nearbyShops = new ArrayList<Shop>();
    /**
     * Replaced by followedShopLoader's cached items in checkLocationPermission, so it holds
     * recommended shops; when no location is available it is trimmed to three in place.
     */
    public List<Shop> followedShops = new ArrayList<Shop>();

    /**
     * Rebuilt on each showShops call; while it is null the start button collects no store codes.
     */
    public FollowShopAdapter shopAdapter;

    public MaterialButton startButton;

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup vg, Bundle b) {
        rootView = i.inflate(R.layout.shop_follow_fragment, vg, false);
        startButton = rootView.findViewById(R.id.start_up_app_button);
        return rootView;
    }

    @Override
    public void onViewCreated(View v, Bundle b) {
        super.onViewCreated(v, b);
        // onStart dereferences followedShopLoader, so both loaders must be created here, before
        // the fragment starts.
        this.followedShopLoader = new RecommendedShopRequest(getActivity());
        this.nearbyShopLoader = new NearbyShopRequest(getActivity());
        startButton.setOnClickListener(startClickListener);

    }

    @Override
    public void onLocationAccepted(int requestCode) {
        // Only request code 100 leads to a location request and other accepted codes are ignored,
        // while any denial falls through to the no-location path.
        if (requestCode == 100) {
            requestLocation();
        }
    }

    @Override
    public void onLocationDenied(int requestCode) {
        onLocation(null);
    }

    /**
     * 位置情報を取得
     */
    public void requestLocation() {
        // getView() can be null here, which setLoadingVisibility tolerates.
        setLoadingVisibility(getView(), true);
        this.locationRequester = new LocationProvider(getContext(), this);
        this.locationRequester.requestLocation();
    }

    @Override
    public void onLocation(Location loc) {
        if (loc != null) {
            this.nearbyShopLoader.setSearchParams(loc.getLatitude(), loc.getLongitude(), 3.0F, "1");

            // The listener is replaced before each fetch so the nearby response is routed to
            // IntroFollowFallbackCallback for this fragment.
            this.nearbyShopLoader.listener = new IntroFollowFallbackCallback(IntroStoreFollowFragment.this);

            this.nearbyShopLoader.fetchPage();
        } else {
            // Without a location no search follows, so the loading indicator is hidden here.
            setLoadingVisibility(getView(), false);
            if (followedShops.size() == 0) {
                rootView.findViewById(R.id.shop_follow_nearby_store_recycler).setVisibility(View.GONE);
                rootView.findViewById(R.id.shop_follow_nearby_store_no_item_message).setVisibility(View.VISIBLE);
            } else {
                // Removes from the tail so the first three recommended shops remain: with five
                // shops, indices 4 and then 3 are removed, leaving 0 to 2.
                int index = followedShops.size() - 1;
                while (followedShops.size() > 3) {
                    followedShops.remove(index);
                    --index;
                }
                showShops(followedShops);
            }
        }
    }

    public static void showShopList(IntroStoreFollowFragment introStoreFollowFragment) {
        introStoreFollowFragment.nearbyShops.clear();
        // clear() acts on the old list; the field then points to the loader's cached items.
        introStoreFollowFragment.nearbyShops = introStoreFollowFragment.nearbyShopLoader.loadCachedItems();
        if (introStoreFollowFragment.nearbyShops.size() != 0 || introStoreFollowFragment.followedShops.size() != 0) {
            List<Shop> totalShops = new ArrayList<>();
            totalShops.addAll(introStoreFollowFragment.followedShops);
            totalShops.addAll(introStoreFollowFragment.nearbyShops);

            // Recommended shops come first, so they take the three slots first: 2 recommended plus
            // 4 nearby gives 6 entries, and indices 5, 4 and 3 are dropped, leaving both
            // recommended shops and the first nearby one.
            int size = totalShops.size() - 1;
            while (totalShops.size() > 3) {
                totalShops.remove(size);
                --size;
            }

            introStoreFollowFragment.showShops(totalShops);
        } else {
            // Neither source returned any shop, so the list is hidden and the empty message is
            // shown.
            introStoreFollowFragment.rootView.findViewById(R.id.shop_follow_nearby_store_recycler).setVisibility(View.GONE);
            introStoreFollowFragment.rootView.findViewById(R.id.shop_follow_nearby_store_no_item_message).setVisibility(View.VISIBLE);
        }
    }

    public static void checkLocationPermission(IntroStoreFollowFragment introStoreFollowFragment) {
        introStoreFollowFragment.followedShops.clear();
        introStoreFollowFragment.followedShops = introStoreFollowFragment.followedShopLoader.loadCachedItems();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(introStoreFollowFragment.getContext());
        // locationPermission becomes true only when onRequestPermissionsResult records a grant,
        // and it defaults to false.
        boolean fl = settings.getBoolean("locationPermission", false);
        if (fl) {
            introStoreFollowFragment.requestLocation();
        } else {
            // isFirstLocationConfirm defaults to true and is set to false after any fine-location
            // answer, so the system dialog is requested only until the user has answered once;
            // after that, a missing grant goes straight to the no-location path.
            boolean isFirstLocationConfirm = PreferenceManager.getDefaultSharedPreferences(introStoreFollowFragment.getContext()).getBoolean("isFirstLocationConfirm", true);
            if (isFirstLocationConfirm) {
                // Request code 101 is the one onRequestPermissionsResult acts on.
                introStoreFollowFragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
            } else {
                introStoreFollowFragment.onLocation(null);
            }
        }
    }

    public void showShops(List<Shop> shops) {
        RecyclerView recyclerView = rootView.findViewById(R.id.shop_follow_nearby_store_recycler);
        // Each call builds a fresh layout manager and adapter for the given list, so repeated
        // calls replace what is shown rather than append to it.
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        shopAdapter = new FollowShopAdapter(getContext(), shops);

        recyclerView.setAdapter(shopAdapter);
        recyclerView.getAdapter().notifyDataSetChanged();

        // The page view is tracked whenever shops are displayed; the empty-message paths record
        // nothing.
        new IdentityTracker(getContext()).trackState(getActivity(), getString(R.string.page_name_intro_store_follow), new AnalyticsParams());

    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start re-attaches the callback and fetches recommended shops again, so shop loading
        // begins anew every time the fragment starts.
        this.followedShopLoader.listener = new IntroFollowCallback(IntroStoreFollowFragment.this);
        this.followedShopLoader.fetchPage();
    }

    @Override
    public void onPortraitReady() {
        this.hideActionBar();
        this.setActionBarTitle(this.getString(R.string.page_title_store_follow));
    }


    @Override
    public void onDestroy() {
        // Stops pending location work and both shop requests before the fragment goes away; each
        // member is null-checked because location may never have been requested.
        if (this.locationRequester != null) {
            this.locationRequester.disconnectClient();
            if (this.locationRequester.timeoutTimer != null)
                this.locationRequester.timeoutTimer.cancel();
            this.locationRequester.locationReceived = false;
        }
        if (this.nearbyShopLoader != null) {
            this.nearbyShopLoader.cancelRequest();
        }
        if (this.followedShopLoader != null) {
            this.followedShopLoader.cancelRequest();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            // Walks the parallel permissions and grantResults arrays; only ACCESS_FINE_LOCATION is
            // acted on.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                switch (permission) {
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            // Both outcomes record the answer and clear isFirstLocationConfirm, so
                            // checkLocationPermission will not ask again; commit() writes
                            // synchronously before the location flow continues.
                            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                            editor.putBoolean("locationPermission", true);
                            editor.commit();
                            final SharedPreferences.Editor confirmEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                            confirmEditor.putBoolean("isFirstLocationConfirm", false);
                            confirmEditor.commit();
                            requestLocation();
                        } else {
                            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                            editor.putBoolean("locationPermission", false);
                            editor.commit();
                            final SharedPreferences.Editor confirmEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                            confirmEditor.putBoolean("isFirstLocationConfirm", false);
                            confirmEditor.commit();
                            onLocation(null);

                        }
                        break;
                    default:
                        // nothing
                }
            }
        }
    }

    public final void setLoadingVisibility(View v, boolean flag) {
        // getView() is null before the view is created or after it is destroyed, so callers may
        // pass it without checking.
        if (v == null) {
            return;
        }
        v.findViewById(R.id.loading).setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    /**
     * Static entry point that lets code holding a reference to the fragment toggle the loading
     * indicator.
     */
    public static void changeLoadingVisibility(IntroStoreFollowFragment introStoreFollowFragment, View v, boolean flag) {
        introStoreFollowFragment.setLoadingVisibility(v, flag);
    }

    //スタートボタンが押された際のクリックリスナー
    public View.OnClickListener startClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Collects the key of every entry marked true in the adapter's checked map; without an
            // adapter the list stays empty, and the service is still started.
            List<String> followingStoreCodes = new ArrayList<>();

            if (shopAdapter != null) {
                Map<String, Boolean> statusLog = shopAdapter.checkedStates;
                for (Map.Entry<String, Boolean> entry : statusLog.entrySet()) {
                    if (entry.getValue()) {
                        followingStoreCodes.add(entry.getKey());
                    }
                }
            }

            Intent intent = new Intent(getActivity(), IntroFollowStoreService.class);
            // The cast selects the Serializable putExtra overload, which holds because the list
            // was created as an ArrayList.
            intent.putExtra("store_codes", (ArrayList<String>) followingStoreCodes);
            getActivity().startService(intent);

            // Start main bottom navigation
            Intent i = new Intent(getContext(), MainActivity.class);
            // Forwards any target extra the host activity was launched with, so MainActivity
            // receives it too.
            if (getActivity().getIntent().hasExtra("target")) {
                i.putExtra("target", getActivity().getIntent().getStringExtra("target"));
            }

            MainActivity.BottomNavigationTab tab;
            // Example: if nearby shops were found, the first tab is the membership card; with no
            // location or no nearby results, it is my shop.
            if (nearbyShops.size() > 0) {
                tab = MainActivity.BottomNavigationTab.MEMBERSHIP_CARD;
            } else {
                tab = MainActivity.BottomNavigationTab.MY_SHOP;
            }

            i.putExtra("FIRST_BOTTOM_NAVIGATION", tab.getIndex());
            startActivity(i);
            // Finishing the host activity removes the intro screen from the back stack.
            getActivity().finish();

        }
    };
}
