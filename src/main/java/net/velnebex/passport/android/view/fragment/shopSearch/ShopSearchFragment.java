/*
 * Builds the shop search screen: a map with shop pins, a check-in list of nearby shops, a
 * followed-shop row and a recommended-shop section. onCreateView inflates the layout and adds a
 * tagged map child fragment when Play services are available; onViewCreated wires links and starts
 * the followed-store and recommended-shop loads. onLocationResult starts the nearby-shop request
 * and calls moveMapToLocation, which stores the ready map in googleMap and fixes it in place.
 * showNearbyShops draws pins from the shops field on that map, and a pin's info window opens the
 * shop URL in a web view.
 */
package net.velnebex.passport.android.view.fragment.shopSearch;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.api.FavoriteStoreApi;
import app.api.NearbyShopRequest;
import app.api.PagedLoader;
import app.api.RecommendedShopRequest;
import app.coupon.decor.CartDividerDecoration;
import app.image.ImageLoader;
import app.model.Stamp;
import app.model.analytics.AnalyticsParams;
import app.ui.common.TouchInterceptListener;
import app.util.AppUtils;
import app.util.IdentityTracker;
import app.page.WebUrlUtil;
import app.ui.BackPressHandler;
import app.shop.checkin.CheckInShopAdapter;
import app.shop.checkin.ShopActionListener;
import app.shop.checkin.ShopAdapterListener;
import app.shop.checkin.ShopEventListener;
import app.shop.checkin.ShopListAdapter;
import app.shop.checkin.ShopStateListener;
import shopsearch.listeners.ShopSearchAnimationListener;
import shopsearch.listeners.ShopSearchDetailCallback;
import shopsearch.listeners.ShopSearchRequestCallback;
import shopsearch.listeners.ShopSearchStampListener;
import shopsearch.listeners.ShopSearchSuccessCallback;
import shopsearch.listeners.ShopSearchWebClickListener;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MapBaseFragment;
import net.velnebex.passport.android.fragment.common.MujiMapFragment;
import net.velnebex.passport.android.model.FavoriteStore;
import net.velnebex.passport.android.model.Shop;
import net.velnebex.passport.android.view.activity.WebViewActivity;

import org.json.JSONObject;

public class ShopSearchFragment extends MapBaseFragment implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, BackPressHandler {
    public static final int REQUEST_CODE_SHOP_FOLLOW = 200;
    public static final int RESULT_CODE_SHOP_FOLLOW = 210;
    public static int followLimit = 200;
    public static int shopLimit = 100;

    public TextView aboutCheckInShop;
    public TextView checkInNoShop;
    public RecyclerView checkInShopRecycler;
    public ConstraintLayout followingShopArea;
    public RecyclerView followingShopRecycler;
    public TextView followShopRecommendNoShop;
    public RecyclerView followShopRecommendRecycler;
    public FavoriteStoreApi favoriteLoader;
    public List<FavoriteStore> favoriteStores;
    public RecommendedShopRequest shopLoader;
    /**
     * Set in onCreateView; setLoadingVisible and the no-location path of onLocationResult read it,
     * so they must run after the view exists.
     */
    public View rootView = null;
    /**
     * Starts empty; loadRecommendedShops replaces it with the recommended-shop loader's cached
     * items.
     */
    public List<Shop> recommendedShops = new ArrayList<>();
    public TextView stampBook;
    /**
     * Title of the marker whose info window is open, or null; onMarkerClick compares titles, so
     * two shops with the same name count as one selection.
     */
    public String selectedMarkerTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so both base-class flags hold before onCreateView runs and before any
        // location result arrives.
        this.showErrorOnTimeout = false;
        this.useLastKnownLocation = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.shop_search_fragment, container, false);
        LinearLayout parentLayout = this.rootView.findViewById(R.id.check_in_shop_map);
        ConstraintLayout layout = (ConstraintLayout) this.rootView;
        // Inflated without a parent and attached to check_in_shop_map below; the child
        // transaction's commit is asynchronous, so its map_area container is already in the view
        // tree when the transaction runs.
        View mapView = inflater.inflate(R.layout.map_area, null);
        mapView.findViewById(R.id.touch).setOnTouchListener(new TouchInterceptListener(this, layout));
        // Only on success is a map fragment added, under the
        // "MapFragment" tag that moveMapToLocation looks up. Otherwise googleMap stays null and no
        // pins are ever drawn.
        if (this.playServicesStatus == ConnectionResult.SUCCESS) {
            mapView.findViewById(R.id.disabled_map).setVisibility(View.GONE);
            Fragment fragment = MujiMapFragment.createWithOptions();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.map_area, fragment, "MapFragment");
            transaction.commit();
        } else {
            mapView.findViewById(R.id.disabled_map).setVisibility(View.VISIBLE);
            mapView.findViewById(R.id.map_area).setVisibility(View.GONE);
            // The Play services status also serves as the dialog's request code.
            GooglePlayServicesUtil.getErrorDialog(this.playServicesStatus, getActivity(), this.playServicesStatus).show();
        }
        parentLayout.addView(mapView);
        // The views are looked up once here and kept in fields; the load callbacks and show
        // methods use them later.
        this.checkInShopRecycler = this.rootView.findViewById(R.id.check_in_shop_recycler);
        this.checkInNoShop = this.rootView.findViewById(R.id.check_in_no_shop);
        this.aboutCheckInShop = this.rootView.findViewById(R.id.about_check_in_shop);
        this.stampBook = this.rootView.findViewById(R.id.stamp_book);
        this.followingShopArea = this.rootView.findViewById(R.id.following_shop_area);
        this.followingShopRecycler = this.rootView.findViewById(R.id.following_shop_recycler);
        this.followShopRecommendRecycler = this.rootView.findViewById(R.id.follow_shop_recommend_recycler);
        this.followShopRecommendNoShop = this.rootView.findViewById(R.id.follow_shop_recommend_no_shop);
        return this.rootView;
    }

    @Override
    public void onLocationResult(Location location, boolean noLocation) {
        // With a location, the nearby-shop request is started with its coordinates and the fixed
        // 0.6f and "0" arguments; its result reaches the fragment through
        // ShopSearchDetailCallback, which also gets the loader.
        if (!noLocation) {
            NearbyShopRequest loader = new NearbyShopRequest(getContext());
            loader.setSearchParams(location.getLatitude(), location.getLongitude(), 0.6f, "0");
            loader.listener = new ShopSearchDetailCallback(this, loader);
            loader.fetchPage();
            // The map is moved in both branches; in this one the my-location layer is turned on if
            // permission allows.
            moveMapToLocation(location, noLocation);
            return;
        }
        // Without a location the user is alerted, the spinner is hidden and showNearbyShops(null)
        // shows the no-shop text. moveMapToLocation still reads this location's coordinates, so it
        // must be non-null here too.
        showAlertWithTitle(getString(R.string.get_location_failed), getString(R.string.get_location_failed_description));
        moveMapToLocation(location, noLocation);
        this.rootView.findViewById(R.id.loading).setVisibility(View.GONE);
        showNearbyShops(null);
    }

    /**
     * Sizes animationView to a screen-width square centred in its parent, places the stamp in it
     * with an image matrix that adds a stamp-seeded offset, rotation, alpha and tint, then adds
     * the view to the activity's overView container and plays the checkin_action animation on it.
     */
    public final void playStampAnimation(final Stamp postData, Bitmap stampImage, ImageView animationView) {
        float size;
        Display display = ((WindowManager) getActivity().getApplicationContext().getSystemService("window")).getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        int screenWidth = displaySize.x;
        // Height equals width so the view is square; this is also why top equals left below.
        int screenHeight = screenWidth;
        // A 30dp margin in pixels, e.g. 60 px at density 2.
        float marginSize = 30.0f * getResources().getDisplayMetrics().density;
        float stampSize = (float) getResources().getDimensionPixelSize(R.dimen.animation_stamp_width);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        animationView.setLayoutParams(params);
        animationView.setImageBitmap(stampImage);
        // Shrink the stamp when it does not fit with the margin; -1 means no scaling
        if (stampSize + marginSize > ((float) screenWidth)) {
            // Example: width 720, stamp 700 and margin 60 give 760 > 720, so fittedSize is 660,
            // the scale is 660 / 700 ≈ 0.943 and stampSize becomes 660.
            float fittedSize = ((float) screenWidth) - marginSize;
            size = fittedSize / stampSize;
            stampSize = fittedSize;
        } else {
            size = -1.0f;
        }
        // Seeded by the stamp so its offset, angle, alpha and colour are the same each time
        AppUtils.seed = postData.stampIndex;
        // Each draw becomes a fraction: a draw of 1500 gives (1500 % 2000 - 1000) / 1000 = 0.5.
        float offsetX = (float) (((double) ((AppUtils.nextRandom() % 2000) - 1000)) / 1000.0d);
        float offsetY = (float) (((double) ((AppUtils.nextRandom() % 2000) - 1000)) / 1000.0d);
        // The largest shift is 5% of the width on each axis, e.g. 36 px at width 720, so an offset
        // of 0.5 moves the stamp 18 px.
        float posX = (float) (((double) ((float) screenWidth)) * 0.05d);
        float posY = (float) (((double) ((float) screenWidth)) * 0.05d);
        // A fraction times 0.39269908169872414 radians, converted to degrees by 57.29577951308232;
        // a fraction of 0.5 gives about 11.25 degrees.
        float angle = (float) (((double) ((float) (((double) ((AppUtils.nextRandom() % 2000) - 1000)) / 1000.0d))) * 0.39269908169872414d * 57.29577951308232d);
        // Example: a draw of 1250 gives 1250 % 500 = 250, so alpha is 0.75 and the image alpha is
        // (int) 191.25 = 191.
        float alpha = (float) (1.0d - (((double) (AppUtils.nextRandom() % 500)) / 1000.0d));
        // Ids 1 to 5 each pick their own tint; every other value keeps the default set just below.
        int colorId = AppUtils.nextRandom() % 7;
        String colorStr = "#8d80bb";
        if (colorId != 1) {
            if (colorId != 2) {
                if (colorId != 3) {
                    if (colorId != 4) {
                        if (colorId != 5) {
                            colorStr = "#8d80bb";
                        } else {
                            colorStr = "#f9be00";
                        }
                    } else {
                        colorStr = "#6bc7f1";
                    }
                } else {
                    colorStr = "#e67751";
                }
            } else {
                colorStr = "#4b8cca";
            }
        } else {
            colorStr = "#7fbe26";
        }
        // Pre-operations apply before the existing transform and post-operations after it, so
        // image points are rotated about (r, r), then scaled, then moved so the stamp centre sits
        // at the view centre, then shifted by the offset. Example: width 720 and stamp 300 give r
        // = 150 and left = top = 210.
        Matrix ma = new Matrix();
        float r = stampSize / 2.0f;
        float left = (((float) screenWidth) / 2.0f) - r;
        float top = left;
        ma.setTranslate(left, top);
        if (size > 0.0f) {
            ma.preScale(size, size);
        }
        ma.postTranslate(posX * offsetX, posY * offsetY);
        ma.preRotate(angle, r, r);
        animationView.setScaleType(ImageView.ScaleType.MATRIX);
        animationView.setImageMatrix(ma);
        animationView.setImageAlpha((int) (255.0f * alpha));
        animationView.setColorFilter(Color.parseColor(colorStr));
        // overView is found in the activity, not in rootView; making it clickable lets it take
        // taps while the stamp shows, and the animation listener gets both the container and the
        // stamp view.
        RelativeLayout mapAndStampAreas = (RelativeLayout) getActivity().findViewById(R.id.overView);
        mapAndStampAreas.setClickable(true);
        mapAndStampAreas.setBackgroundResource(R.color.transparent_white_background);
        mapAndStampAreas.addView(animationView);
        Animation anime = AnimationUtils.loadAnimation(getActivity(), R.anim.checkin_action);
        anime.setAnimationListener(new ShopSearchAnimationListener(this, mapAndStampAreas, animationView));
        animationView.startAnimation(anime);
    }

    public final void showNearbyShops(List<Shop> nearbyShops) {
        // Null and empty are treated alike: only the no-shop text shows and no pins are drawn.
        if (nearbyShops == null || nearbyShops.size() == 0) {
            this.checkInNoShop.setVisibility(View.VISIBLE);
            this.checkInShopRecycler.setVisibility(View.GONE);
        } else {
            this.checkInNoShop.setVisibility(View.GONE);
            this.checkInShopRecycler.setVisibility(View.VISIBLE);
            this.checkInShopRecycler.setHasFixedSize(true);
            this.checkInShopRecycler.setNestedScrollingEnabled(false);
            this.checkInShopRecycler.addItemDecoration(new CartDividerDecoration(getResources()));
            this.checkInShopRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
            // The adapter receives shopItemCallback and shopItemListener, both holding this
            // fragment.
            this.checkInShopRecycler.setAdapter(new CheckInShopAdapter(getContext(), nearbyShops, this.shopItemCallback, this.shopItemListener));
            this.checkInShopRecycler.getAdapter().notifyDataSetChanged();
            // Pins come from the shops field, not from nearbyShops, and are drawn only once the
            // map is ready and shops has entries. Each marker's title is the shop name and its
            // snippet the shop URL, which onMarkerClick and onInfoWindowClick read back.
            if (this.googleMap != null && this.shops != null && this.shops.size() != 0) {
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.acc_pin);
                for (Shop shop : this.shops) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(new LatLng(shop.latitude, shop.longitude)).title(shop.shopName).snippet(shop.shopUrl).icon(icon);
                    this.googleMap.addMarker(markerOptions);
                }
            }
        }
    }

    public static void showFollowingShops(ShopSearchFragment fragment, List<FavoriteStore> followingStores) {
        // A null or empty list changes nothing here; the load callbacks in this class hide
        // followingShopArea themselves in that case.
        if (followingStores != null && followingStores.size() != 0) {
            fragment.followingShopRecycler.setVisibility(View.VISIBLE);
            fragment.followingShopRecycler.setHasFixedSize(true);
            fragment.followingShopRecycler.setNestedScrollingEnabled(false);
            // Horizontal, not reversed.
            fragment.followingShopRecycler.setLayoutManager(new LinearLayoutManager(fragment.getContext(), RecyclerView.HORIZONTAL, false));
            fragment.followingShopRecycler.setAdapter(new ShopListAdapter(fragment.getContext(), followingStores));
            fragment.followingShopRecycler.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        // Records a page view for the shop search page on every resume, before the base class
        // resumes.
        new IdentityTracker(getContext()).trackState(getActivity(), getString(R.string.page_name_shop_search), new AnalyticsParams());
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();
        StringBuilder builder = new StringBuilder();
        // A detached fragment has no context, and the URL below cannot be built without it.
        if (context == null) {
            throw new IllegalArgumentException("parameter context must to be set");
        }
        // The about link is the domain string, then the location-dependent path from WebUrlUtil,
        // then the about-page path, joined with no separators added.
        builder.append(context.getString(R.string.url_gcm_mng_domain));
        builder.append(WebUrlUtil.getLocationPath(context));
        builder.append(context.getString(R.string.url_about_check_in_shop));
        this.aboutCheckInShop.setOnClickListener(new ShopSearchWebClickListener(this, builder.toString()));
        this.stampBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens StampBookFragment as a modal through launchModal.
                ShopSearchFragment.launchModal(ShopSearchFragment.this, StampBookFragment.class);
            }
        });
        // Followed stores load into loadCallback; the recommended-shop load below runs alongside
        // it, and onDestroy cancels both.
        this.favoriteLoader = new FavoriteStoreApi(getContext());
        this.favoriteLoader.listener = this.loadCallback;
        this.favoriteLoader.fetchPage();
        // The back button lives in the activity layout and routes through backClickListener to the
        // activity's own back handling.
        getActivity().findViewById(R.id.buttonBack).setOnClickListener(this.backClickListener);
        this.shopLoader = new RecommendedShopRequest(getActivity());
        this.shopLoader.listener = new ShopSearchRequestCallback(this);
        this.shopLoader.fetchPage();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Tapping the marker whose window is open hides it and returns true, consuming the event
        // so the map skips its default camera move. Any other marker becomes the selection, and
        // false lets the map run its default behaviour as well.
        if (marker.getTitle().equals(this.selectedMarkerTitle)) {
            this.selectedMarkerTitle = null;
            marker.hideInfoWindow();
            return true;
        }
        this.selectedMarkerTitle = marker.getTitle();
        marker.showInfoWindow();
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        String title = marker.getTitle();
        // The snippet holds the shop URL set when the pin was drawn; it is passed as both URL
        // arguments, with the shop name as title.
        String url = marker.getSnippet();
        getContext().startActivity(WebViewActivity.newWebViewIntent(getContext(), url, title, url));
    }

    public static void loadRecommendedShops(ShopSearchFragment fragment) {
        // The old list is cleared, then replaced by the loader's cached items.
        fragment.recommendedShops.clear();
        fragment.recommendedShops = fragment.shopLoader.loadCachedItems();
        fragment.recommendedShops.size();
        List<Shop> list = fragment.recommendedShops;
        // With recommended shops cached, the followed stores are reloaded through
        // ShopSearchSuccessCallback; otherwise the recommendation list is hidden and its no-shop
        // text shown.
        if (list != null && list.size() != 0) {
            FavoriteStoreApi loader = new FavoriteStoreApi(fragment.getContext());
            loader.listener = new ShopSearchSuccessCallback(fragment);
            loader.reload();
        } else {
            fragment.followShopRecommendRecycler.setVisibility(View.GONE);
            fragment.followShopRecommendNoShop.setVisibility(View.VISIBLE);
        }
    }

    public static void loadShopImage(ShopSearchFragment fragment, Stamp postData, ImageView animationView, Shop shopInfo) {
        String imageUrl = postData.getStampImageUrl(fragment.getResources());
        // Loads the stamp image for the current resources into animationView with the application
        // context; ShopSearchStampListener receives the fragment, stamp, view and shop to act on
        // the result.
        ImageLoader.displayImageWithOptions(MujiApplication.appContext, imageUrl, null, animationView, null, -1, -1, new ShopSearchStampListener(fragment, postData, animationView, shopInfo), false);
    }

    public final void moveMapToLocation(final Location location, final boolean noLocation) {
        // The tag matches the one used in onCreateView; without Play services no fragment has it
        // and nothing happens.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("MapFragment");
        if (fragment != null) {
            ((MujiMapFragment) fragment).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Stored before the permission check, so showNearbyShops can draw pins even
                    // when the setup below returns early.
                    ShopSearchFragment.this.googleMap = googleMap;
                    if (!noLocation) {
                        // When neither permission is granted, this returns here. The camera, info window
                        // adapter, gesture settings and marker listeners are then left unset.
                        if (ContextCompat.checkSelfPermission(ShopSearchFragment.this.getContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(ShopSearchFragment.this.getContext(), "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                            ShopSearchFragment.this.googleMap.setMyLocationEnabled(true);
                        } else {
                            return;
                        }
                    } else {
                        // With no location found, the my-location layer is off.
                        googleMap.setMyLocationEnabled(false);
                    }
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    // Centres on the given location at zoom level 14, animated.
                    ShopSearchFragment.this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(14.0f).build()));
                    ShopSearchFragment.this.googleMap.setInfoWindowAdapter(ShopSearchFragment.this.infoWindowAdapter);
                    // Every gesture, button and toolbar is switched off, leaving the map as a
                    // fixed view whose only interactions are marker and info-window taps.
                    ShopSearchFragment.this.googleMap.getUiSettings().setMapToolbarEnabled(false);
                    ShopSearchFragment.this.googleMap.getUiSettings().setScrollGesturesEnabled(false);
                    ShopSearchFragment.this.googleMap.getUiSettings().setZoomGesturesEnabled(false);
                    ShopSearchFragment.this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
                    ShopSearchFragment.this.googleMap.getUiSettings().setTiltGesturesEnabled(false);
                    ShopSearchFragment.this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                    ShopSearchFragment.this.googleMap.getUiSettings().setCompassEnabled(false);
                    ShopSearchFragment.this.googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
                    ShopSearchFragment.this.googleMap.getUiSettings().setZoomControlsEnabled(false);
                    ShopSearchFragment.this.googleMap.setOnMapClickListener(null);
                    ShopSearchFragment.this.googleMap.setOnMapLongClickListener(null);
                    // The fragment handles marker taps and info-window taps itself through the two
                    // listener interfaces it implements.
                    ShopSearchFragment.this.googleMap.setOnMarkerClickListener(ShopSearchFragment.this);
                    ShopSearchFragment.this.googleMap.setOnInfoWindowClickListener(ShopSearchFragment.this);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Each loader is null if onViewCreated never ran, so both are checked before cancelling.
        if (this.favoriteLoader != null) {
            this.favoriteLoader.cancelRequest();
        }
        if (this.shopLoader != null) {
            this.shopLoader.cancelRequest();
        }
        super.onDestroy();
    }

    @Override
    public boolean handleBackPressed() {
        // Leaving shop search tells the main screen to reload My Shop's followed shops; the modal
        // then closes as usual.
        getActivity().setResult(RESULT_CODE_SHOP_FOLLOW);
        return false;
    }

    @Override
    public void onPortraitReady() {
        hideActionBar();
        setActionBarTitle(getString(R.string.shop_search_fragment));
        showBackButton();
    }

    public static void setLoadingVisible(ShopSearchFragment fragment, boolean visible) {
        // Uses rootView, so it only works after onCreateView.
        fragment.rootView.findViewById(R.id.loading).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void setTransLoadingVisible(ShopSearchFragment fragment, View view, boolean visible) {
        // A null view is ignored.
        if (view != null) {
            view.findViewById(R.id.trans_loading).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static void launchModal(ShopSearchFragment fragment, Class<?> fragmentClass) {
        fragment.startModalActivity(fragmentClass);
    }

    /**
     * Passed with shopItemCallback to each CheckInShopAdapter built in showNearbyShops.
     */
    public ShopEventListener shopItemListener = new CheckInEventHandler(this) {
    };
    public ShopStateListener shopItemCallback = new CheckInStateHandler(this) {
    };
    public ShopActionListener followListener = new ShopActionListener() {
    };
    public ShopAdapterListener recommendListener = new ShopAdapterListener() {
    };
    /**
     * Receives the followed-store load started in onViewCreated. onSuccess reads the loader's
     * cache, while onError and onFail fall back to getFavoriteStores; in each, a non-empty list
     * fills the followed-shop row and an empty one hides it.
     */
    public PagedLoader.LoadListener loadCallback = new PagedLoader.LoadListener() {
        @Override
        public void onError(int errCode) {
            // Null means no stores are available at all, so an alert is shown as well as hiding
            // the area; an empty list just hides it.
            ShopSearchFragment.this.favoriteStores = ShopSearchFragment.this.favoriteLoader.getFavoriteStores();
            if (ShopSearchFragment.this.favoriteStores == null) {
                ShopSearchFragment shopSearchFragment = ShopSearchFragment.this;
                shopSearchFragment.showAlert(shopSearchFragment.getString(R.string.api_error_message_failed_get_data));
                ShopSearchFragment.this.followingShopArea.setVisibility(View.GONE);
            } else if (ShopSearchFragment.this.favoriteStores.size() != 0) {
                ShopSearchFragment shopSearchFragment = ShopSearchFragment.this;
                ShopSearchFragment.showFollowingShops(shopSearchFragment, shopSearchFragment.favoriteStores);
            } else {
                ShopSearchFragment.this.followingShopArea.setVisibility(View.GONE);
            }
        }

        @Override
        public void onSuccess(JSONObject stored) {
            ShopSearchFragment.this.favoriteStores = ShopSearchFragment.this.favoriteLoader.loadCachedItems();
            ShopSearchFragment.this.favoriteStores.size();
            if (ShopSearchFragment.this.favoriteStores == null || ShopSearchFragment.this.favoriteStores.size() == 0) {
                ShopSearchFragment.this.followingShopArea.setVisibility(View.GONE);
            } else {
                ShopSearchFragment.showFollowingShops(ShopSearchFragment.this, ShopSearchFragment.this.favoriteStores);
            }
        }

        @Override
        public void onFail(PagedLoader<?> pagedLoader) {
            // Handled the same way as onError.
            ShopSearchFragment.this.favoriteStores = ShopSearchFragment.this.favoriteLoader.getFavoriteStores();
            if (ShopSearchFragment.this.favoriteStores == null) {
                ShopSearchFragment shopSearchFragment = ShopSearchFragment.this;
                shopSearchFragment.showAlert(shopSearchFragment.getString(R.string.api_error_message_failed_get_data));
                ShopSearchFragment.this.followingShopArea.setVisibility(View.GONE);
            } else if (ShopSearchFragment.this.favoriteStores.size() != 0) {
                ShopSearchFragment shopSearchFragment = ShopSearchFragment.this;
                ShopSearchFragment.showFollowingShops(shopSearchFragment, shopSearchFragment.favoriteStores);
            } else {
                ShopSearchFragment.this.followingShopArea.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Starts empty; showNearbyShops draws pins only when this holds entries.
     */
    public List<Shop> shops = new ArrayList<>();
    /**
     * Null until onMapReady, and stays null when no map fragment was added.
     */
    public GoogleMap googleMap = null;
    /**
     * getInfoWindow returns a full custom window showing only the marker title; the map consults
     * getInfoContents only when getInfoWindow returns null, so it is not used here.
     */
    public GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            // A new view is inflated each time a window is shown.
            View inflatedWindow = ShopSearchFragment.this.getLayoutInflater().inflate(R.layout.custom_info_window, null);
            ((TextView) inflatedWindow.findViewById(R.id.shop_name)).setText(marker.getTitle());
            return inflatedWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    };
    public View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends the back button through the activity so it behaves like the system back key.
            ShopSearchFragment.this.getActivity().onBackPressed();
        }
    };

    /**
     * Check-in events of CheckInShopAdapter; CheckInClickListener reaches the fragment through it.
     */
    public static class CheckInEventHandler implements ShopEventListener {
        public final ShopSearchFragment fragment;

        public CheckInEventHandler(ShopSearchFragment fragment) {
            this.fragment = fragment;
        }
    }

    /**
     * Check-in state of CheckInShopAdapter; CheckInClickListener shows the stamp through it.
     */
    public static class CheckInStateHandler implements ShopStateListener {
        public final ShopSearchFragment fragment;

        public CheckInStateHandler(ShopSearchFragment fragment) {
            this.fragment = fragment;
        }
    }
}
