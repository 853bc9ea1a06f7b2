/*
 * Picks the first tab shown inside MainActivity. With an active session it opens the membership
 * card at once. Otherwise the launching intent's "target" extra decides by its first "-" segment:
 * 1 opens the membership card, 5 opens my shop, 6 asks for a location, and any other value stays
 * put. With no target it asks for a location when fine-location permission is granted. A location
 * starts a nearby shop search, and every outcome of that search calls navigateToHome.
 * navigateToHome opens the membership card when shops are cached and my shop when not, then stops
 * the location and shop requests.
 */
package net.velnebex.passport.android.view.fragment.top;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import app.util.DebugLog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.location.LocationCallback;
import app.location.LocationProvider;
import app.api.PagedLoader;
import app.api.NearbyShopRequest;

import java.util.HashMap;
import java.util.Timer;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;

import org.json.JSONObject;

public class TopFragment extends MujiBaseFragment implements LocationCallback {

    /**
     * Created with this fragment as its callback, so results arrive in onLocation.
     */
    private LocationProvider locationHelper;
    /**
     * Runs the nearby shop search and holds the cached shop list that navigateToHome checks.
     */
    private NearbyShopRequest shopRepository;


    /**
     * Taken from the activity's nav host in onViewCreated; it stays null if that host is not
     * found.
     */
    private NavController navController;
    /**
     * Looked up in the activity rather than in this fragment's layout.
     */
    private BottomNavigationView bottomNavigation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shopRepository = new NearbyShopRequest(getContext());
        locationHelper = new LocationProvider(getContext(), this);

        ((MainActivity) getActivity()).setProgressVisible(true);
    }

    /**
     * First "-" segment of the target extra, so "6-120" gives "6"; navigateToHome reads it to
     * choose between direct navigation and the top actions.
     */
    private String transitionCode;
    /**
     * Kept for Navigation.findNavController in navigateToHome.
     */
    private View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_top, container, false);
        bottomNavigation = getActivity().findViewById(R.id.bottom_navigation);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DrawerLayout drawerLayout =
                (DrawerLayout)getActivity().findViewById(R.id.drawer_layout);
        if (getActivity() != null) {
            NavHostFragment navHostFragment = (NavHostFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
            if (navHostFragment != null) {
                navController = navHostFragment.getNavController();
            }
        }

        // An active session skips all target and location handling.
        if(isSessionActive()) {
            navigateToHome();
        } else {
            Bundle bundle = new Bundle();
            if (getActivity().getIntent().hasExtra("target")) {
                String target = getActivity().getIntent().getStringExtra("target");
                bundle.putString("target", target);
                    DebugLog.log("[TopFragment]No version up request. Transition ID:"+ target);
                    // A target with no "-" yields the whole string, so "5" and "5-9" both give
                    // code 5.
                    transitionCode = target.split("-")[0];
                    NavOptions navOptions = (new NavOptions.Builder().build());
                    // Each navigate is wrapped to catch IllegalArgumentException, so a destination
                    // the current graph cannot reach leaves the screen as it is. The matching tab
                    // is checked only after navigate succeeds.
                    if("1".equals(transitionCode)){
                        try{
                            DebugLog.log("[TopFragment]Go next Membership. Transition ID:"+ target);
                            navController.navigate(R.id.membership_card_fragment, bundle, navOptions);
                            bottomNavigation.getMenu().getItem(MainActivity.BottomNavigationTab.MEMBERSHIP_CARD.getIndex()).setChecked(true);
                        } catch (IllegalArgumentException e) {
                        }
                        return;
                    } else if("5".equals(transitionCode)){
                        try{
                            DebugLog.log("[TopFragment]Go next fromMUJI. Transition ID:"+ target);
                            navController.navigate(R.id.my_shop_fragment, bundle, navOptions);
                            bottomNavigation.getMenu().getItem(MainActivity.BottomNavigationTab.MY_SHOP.getIndex()).setChecked(true);
                        } catch (IllegalArgumentException e) {
                        }
                        return;
                    } else if ("6".equals(transitionCode)){

                        // Code 6 with permission waits for the location callback; without
                        // permission it falls through to onLocation(null) below.
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            DebugLog.log("[TopFragment]Get location.");
                            locationHelper.requestLocation();
                            return;
                        } else {
                            DebugLog.log("[TopFragment]No get location.");
                        }
                    } else {
                        // Any other code returns without navigating.
                        return;
                    }

            } else {
                // With no target, the location is requested only when permission is granted;
                // otherwise it continues with no location.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationHelper.requestLocation();
                    return;
                }
            }
            // Reached for code 6 or for no target when permission is missing; navigateToHome then
            // decides from cached shops alone.
            onLocation(null);
        }
    }

    private static void navigateToHome(TopFragment fragment) {
        fragment.navigateToHome();
    }


    private void navigateToHome() {
        // A location or shop reply arriving after the user has left this screen (a tab tapped,
        // or the activity closed) finds no view, and must not navigate.
        if (getView() == null) {
            return;
        }
        // Checked again here because this method also runs later, from the location and shop
        // callbacks.
        if (isSessionActive()) {
            bottomNavigation.getMenu().getItem(MainActivity.BottomNavigationTab.MEMBERSHIP_CARD.getIndex()).setChecked(true);

            NavController topNavController = Navigation.findNavController(rootView);
            HashMap<String, Object> arguments = new HashMap<>();
            // The map always holds "target" mapped to null, so args carries a null "target" to the
            // destination.
            arguments.put("target", null);
            Bundle args = new Bundle();
            if (arguments.containsKey("target")) {
                args.putString("target", (String) arguments.get("target"));
            }
            topNavController.navigate(R.id.action_top_fragment_to_membership_card_fragment, args, null);
            MainActivity.currentTab = MainActivity.BottomNavigationTab.MEMBERSHIP_CARD;
            // Returning here skips the location and shop shutdown at the end.
            return;
        }
        else if(shopRepository.loadCachedItems()!=null && shopRepository.loadCachedItems().size() != 0){
            //有GPS&有店鋪的清況
            bottomNavigation.getMenu().getItem(MainActivity.BottomNavigationTab.MEMBERSHIP_CARD.getIndex()).setChecked(true);


            // Code 6 navigates by destination id through navController instead of the top action,
            // and it leaves MainActivity.currentTab unchanged.
            if("6".equals(transitionCode)){
                DebugLog.log("[TopFragment]Go next Membership. pushValue:"+ transitionCode);
                NavOptions navOptions = (new NavOptions.Builder().build());
                navController.navigate(R.id.membership_card_fragment,null,navOptions);
                bottomNavigation.getMenu().getItem(MainActivity.BottomNavigationTab.MEMBERSHIP_CARD.getIndex()).setChecked(true);
            } else {
                DebugLog.log("[TopFragment]Go next Membership.");
                NavController topNavController = Navigation.findNavController(rootView);
                HashMap<String, Object> arguments = new HashMap<>();
                arguments.put("target", null);
                Bundle args = new Bundle();
                if (arguments.containsKey("target")) {
                    args.putString("target", (String) arguments.get("target"));
                }
                topNavController.navigate(R.id.action_top_fragment_to_membership_card_fragment, args, null);
                MainActivity.currentTab = MainActivity.BottomNavigationTab.MEMBERSHIP_CARD;
            }

        } else {
            // Reached when the cached shops are null or empty; my shop is selected instead of the
            // membership card.
            bottomNavigation.getMenu().getItem(MainActivity.BottomNavigationTab.MY_SHOP.getIndex()).setChecked(true);
            if("6".equals(transitionCode)){
                DebugLog.log("[TopFragment]Go next fromMUJI. pushValue:"+ transitionCode);
                NavOptions navOptions = (new NavOptions.Builder().build());
                navController.navigate(R.id.my_shop_fragment,null,navOptions);
                bottomNavigation.getMenu().getItem(MainActivity.BottomNavigationTab.MY_SHOP.getIndex()).setChecked(true);
            } else {
                DebugLog.log("[TopFragment]Go next fromMUJI.");
                NavController topNavController = Navigation.findNavController(rootView);
                HashMap<String, Object> arguments = new HashMap<>();
                arguments.put("target", null);
                Bundle args = new Bundle();
                if (arguments.containsKey("target")) {
                    args.putString("target", (String) arguments.get("target"));
                }
                topNavController.navigate(R.id.action_top_fragment_to_my_shop_fragment, args, null);
                MainActivity.currentTab = MainActivity.BottomNavigationTab.MY_SHOP;
            }
        }

        // Disconnects the location client, cancels its timer and marks the location as received
        // once a destination has been chosen, so a late result is dropped.
        if (locationHelper != null) {
            locationHelper.disconnectClient();
            Timer timer = locationHelper.timeoutTimer;
            if (timer != null) {
                timer.cancel();
            }
            locationHelper.locationReceived = true;
        }

        // Also stops the shop request once a destination has been chosen.
        if (shopRepository != null) {
            shopRepository.cancelRequest();
        }
    }

    @Override
    public void onPortraitReady() {
        // setup appbar.
        hideActionBar();
        hideLeftButton();
    }

    @Override
    public void onLocation(Location location) {
        if(location != null) {
            DebugLog.log("[TopFragment]Exist GPS.");
            // The search uses the device coordinates with the fixed arguments 0.3f and "0"; the
            // listener is replaced on each call.
            shopRepository.setSearchParams(location.getLatitude(), location.getLongitude(), 0.3f, "0");
            shopRepository.listener = new PagedLoader.LoadListener() {
                @Override
                public void onSuccess(JSONObject rawResponse) {
                    // Success, error and failure all lead to navigateToHome, so a failed search
                    // still navigates using whatever shops are cached.
                    navigateToHome();
                }

                @Override
                public void onError(int errorCode) {
                    navigateToHome();
                }

                @Override
                public void onFail(PagedLoader<?> loadr) {
                    navigateToHome();
                }
            };

            shopRepository.fetchPage();
        } else {
            DebugLog.log("[TopFragment]No GPS.");
            // With no location the search is skipped and the choice rests on cached shops.
            navigateToHome();
        }
    }
}
