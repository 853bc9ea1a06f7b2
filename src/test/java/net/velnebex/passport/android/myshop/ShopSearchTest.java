/*
 * Robolectric tests of shop search, opened from the main screen into a ModalActivity, and of the
 * stamp book reached from it. Google Play services come from PlayServices: its Available shadow is
 * set for the whole class, and install runs before each test. A test answers the location question
 * and permission, gives location fixes through the fragment's own listener, and releases the map
 * with mapReady. It then checks the requests the backend recorded, the preferences written, the
 * map calls PlayServices recorded, the list rows, and the WebViewActivity intents started.
 */
package net.velnebex.passport.android.myshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import app.page.WebUrlUtil;
import app.shop.checkin.FollowShopAdapter;

import net.velnebex.passport.android.BackendTestCase;
import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;
import net.velnebex.passport.android.view.fragment.shopSearch.StampBookFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Shop search with its map and check-in, and the stamp book. */
@Config(instrumentedPackages = "com.google.android.gms.common", shadows = PlayServices.Available.class)
public class ShopSearchTest extends BackendTestCase {

    /**
     * The main screen, the modal it starts and the shop search fragment inside it. openShopSearch
     * sets all three, so every test calls it before the other helpers.
     */
    private MainActivity main;
    private ModalActivity modal;
    private ShopSearchFragment search;

    @Before
    public void playServices() throws Exception {
        // install clears the recorded map calls and waiting callbacks, so PlayServices.args in a
        // test sees only that test's calls.
        PlayServices.install(app);
    }

    /** From the main screen's side menu; the location question is answered, then the permission. */
    private void openShopSearch(boolean allowLocation) {
        main = start(MainActivity.class, new Intent(app, MainActivity.class));
        main.findViewById(R.id.shop_search_button).performClick();
        modal = (ModalActivity) startNext(main);
        // The search fragment is nested: it sits at R.id.content in the child manager of the
        // fragment at R.id.content.
        search = (ShopSearchFragment) modal.getSupportFragmentManager().findFragmentById(R.id.content)
                .getChildFragmentManager().findFragmentById(R.id.content);
        // The location question can be absent, as when a test has stored isFirstLocationConfirm
        // false. Only a dialog that is showing gets confirmed.
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        if (question != null && question.isShowing()) {
            question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
        }
        ShadowActivity.PermissionsRequest asked = shadowOf(modal).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        if (allowLocation) {
            // The grant goes into the shadow before the result is delivered, so the app's own
            // permission check agrees with the result.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        modal.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {allowLocation ? 0 : -1});
    }

    /** The fused location provider reports where the device is. */
    private void locatedAt(double latitude, double longitude) {
        Location fix = new Location("fused");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix goes directly to the listener the fragment holds, because the stubbed location
        // service never delivers one.
        search.locationListener.onLocationChanged(fix);
    }

    private View row(int list, int position) {
        RecyclerView recycler = modal.findViewById(list);
        recycler.scrollToPosition(position);
        settle();
        // Throws NullPointerException if the position is not laid out after the scroll.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private Intent nextPage(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Where the map was last moved to. */
    private static double cameraLatitude() {
        // Reads the argument of the latest newCameraPosition call. It fails if the map was never
        // moved.
        java.util.List<Object> moves = PlayServices.args("newCameraPosition");
        return ((CameraPosition) moves.get(moves.size() - 1)).target.latitude;
    }

    @Test
    public void nearbyShopsOnTheMapAreCheckedInAndOpened() throws Exception {
        agreedMember();
        openShopSearch(true);
        locatedAt(60.1699, 24.9384);
        // mapReady hands the map to the getMapAsync callbacks that are waiting, so pins and camera
        // moves are recorded only after it.
        PlayServices.mapReady();
        settle();
        assertEquals("0.6", server.requests("getNearbyStoreList").get(0).params.get("dist"));
        // The fix is cached in prefs as a string, and that cache is what a later launch without
        // permission shows.
        assertEquals("60.1699", prefs().getString("cacheLatitude", null));
        assertEquals(60.1699, cameraLatitude(), 1e-6);

        // The nearby shop: a pin whose window opens its page, and a check-in row
        MarkerOptions pin = PlayServices.markers().get(0);
        assertEquals("Helsinki Central", pin.getTitle());
        // tapInfoWindow calls the most recently registered info-window listener with a marker that
        // answers getTitle from the matching options.
        PlayServices.tapInfoWindow("Helsinki Central");
        assertEquals(server.baseUrl() + "fi/fi/store-detail/000101", nextPage(modal).getStringExtra("web_view_url"));
        View shop = row(R.id.check_in_shop_recycler, 0);
        assertEquals("Helsinki Central", text(shop, R.id.shop_name));
        Button checkIn = shop.findViewById(R.id.check_in);
        assertEquals("Check in", checkIn.getText().toString());

        // Followed shops, newest first; the recommended ones, with the followed one marked
        assertEquals("Tampere Square", text(row(R.id.following_shop_recycler, 0), R.id.shop_name));
        FollowShopAdapter recommended = (FollowShopAdapter) ((RecyclerView) modal.findViewById(R.id.follow_shop_recommend_recycler)).getAdapter();
        assertEquals("Espoo Harbour", recommended.shops.get(0).shopName);
        // favorite is a string flag: "1" marks the shop the member already follows.
        assertEquals("0", recommended.shops.get(0).favorite);
        assertEquals("1", recommended.shops.get(1).favorite);

        // Check-in: sent, kept for the day, the stamp shown and the miles
        checkIn.performClick();
        ViewGroup stampArea = modal.findViewById(R.id.overView);
        // The stamp view is added to overView only after the check-in reply, so the test waits for
        // it.
        waitFor(() -> stampArea.getChildCount() == 1);
        assertEquals("000101", server.requests("checkIn").get(0).params.get("shop_cd"));
        assertEquals("1", server.requests("checkIn").get(0).params.get("stamp_id"));
        // checkinShops is a JSON object keyed by shop code, which lets the same day's check-in be
        // recognised later.
        assertTrue(new JSONObject(prefs().getString("checkinShops", "{}")).has("000101"));
        assertFalse(checkIn.isEnabled());
        assertEquals("Checked in", checkIn.getText().toString());
        assertEquals("10 miles", text(shop, R.id.check_in_mile));
        // Several settles let the stamp finish and be removed from overView.
        for (int i = 0; i < 3; i++) {
            settle();
        }
        assertEquals(0, stampArea.getChildCount());

        shop.performClick();
        assertEquals(server.baseUrl() + "fi/fi/store-detail/000101", nextPage(modal).getStringExtra("web_view_url"));
        modal.findViewById(R.id.about_check_in_shop).performClick();
        assertEquals(app.getString(R.string.url_gcm_mng_domain) + WebUrlUtil.getLocationPath(app)
                + app.getString(R.string.url_about_check_in_shop), nextPage(modal).getStringExtra("web_view_url"));

        // Back gives the result that makes My Shop reload the followed shops
        int loads = server.requests("getFavoriteStoreList").size();
        modal.onBackPressed();
        assertTrue(modal.isFinishing());
        // The modal's result is handed to main by hand, which is what makes it load the followed
        // shops again.
        shadowOf(main).receiveResult(modal.getIntent(), shadowOf(modal).getResultCode(), null);
        waitFor(() -> server.requests("getFavoriteStoreList").size() > loads);
    }

    @Test
    public void aShopCheckedInTodayCannotBeCheckedInAgain() throws Exception {
        server.setData("shops", "[{\"shop_cd\":\"S1\",\"shop_name\":\"North\",\"latitude\":60.17,\"longitude\":24.94},"
                + "{\"shop_cd\":\"S2\",\"shop_name\":\"South\",\"latitude\":60.1705,\"longitude\":24.9405}]");
        long now = System.currentTimeMillis();
        agreedMember();
        // S1 was checked in just now. S2 was checked in 2 × 86,400,000 ms (48 h) ago, so only S2's
        // button is enabled.
        prefs().edit().putString("checkinShops", "{\"S1\":" + now + ",\"S2\":" + (now - 2 * 86_400_000L) + "}").commit();
        openShopSearch(true);
        locatedAt(60.17, 24.94);
        settle();
        Button north = row(R.id.check_in_shop_recycler, 0).findViewById(R.id.check_in);
        Button south = row(R.id.check_in_shop_recycler, 1).findViewById(R.id.check_in);
        assertFalse(north.isEnabled());
        assertEquals("Checked in", north.getText().toString());
        assertTrue(south.isEnabled());

        // The server refuses a second check-in of the day (301): the day's check-in is kept here too
        server.setData("errors", "{\"checkIn\":301}");
        south.performClick();
        settle();
        assertEquals(1, server.requests("checkIn").size());
        long kept = new JSONObject(prefs().getString("checkinShops", "{}")).getLong("S2");
        assertTrue(kept >= now);
        assertEquals(0, ((ViewGroup) modal.findViewById(R.id.overView)).getChildCount());
    }

    @Test
    public void withoutLocationPermissionTheCachedLocationIsShown() throws Exception {
        agreedMember();
        // The question counts as already answered and a cached location exists. So a refused
        // permission shows the cache, not the device.
        prefs().edit().putBoolean("isFirstLocationConfirm", false)
                .putString("cacheLatitude", "60.4518").putString("cacheLongitude", "22.2666").commit();
        openShopSearch(false);
        PlayServices.mapReady();
        settle();
        // Without a location no nearby search is sent. The no-shop view shows instead of the
        // loader, the map centres on the cached latitude, and the my-location layer is switched
        // off.
        assertTrue(server.requests("getNearbyStoreList").isEmpty());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Location not available", shadowOf(alert).getTitle().toString());
        assertEquals(View.VISIBLE, modal.findViewById(R.id.check_in_no_shop).getVisibility());
        assertEquals(View.GONE, modal.findViewById(R.id.loading).getVisibility());
        assertEquals(60.4518, cameraLatitude(), 1e-6);
        assertEquals(Boolean.FALSE, PlayServices.args("setMyLocationEnabled").get(0));
        // The followed and recommended shops still load
        assertEquals(2, ((RecyclerView) modal.findViewById(R.id.following_shop_recycler)).getAdapter().getItemCount());
    }

    @Test
    public void aCheckInAtHalfPastTwelveShowsItsTimeInTheStampBook() {
        // The stored time 20250312123000 must show as 12/03/2025 and 12:30.
        server.setData("checkins", "[{\"shop_cd\":\"000101\",\"checkin_datetime\":\"20250312123000\","
                + "\"stamp_id\":\"1\",\"stamp_index\":1}]");
        agreedMember();
        openShopSearch(false);
        modal.findViewById(R.id.stamp_book).performClick();
        // The stamp book opens in a new ModalActivity started from the intent the first modal
        // queued.
        modal = (ModalActivity) start(ModalActivity.class, shadowOf(modal).getNextStartedActivity());

        View stamp = row(R.id.stamp_recycler_check_in, 0);
        assertEquals("12/03/2025", text(stamp, R.id.stamp_date));
        assertEquals("12:30", text(stamp, R.id.stamp_time));
    }

    @Test
    public void theStampBookPagesTheCheckInsAndListsTheRegions() throws Exception {
        StringBuilder checkins = new StringBuilder("[");
        for (int i = 1; i <= 12; i++) {
            // Twelve check-ins on 1 to 12 March. Even ones are at 000101 and odd ones at 000201,
            // and each stamp_index equals its day.
            checkins.append(i > 1 ? "," : "").append(String.format("{\"shop_cd\":\"%s\",\"checkin_datetime\":\"202503%02d120000\","
                    + "\"stamp_id\":\"1\",\"stamp_index\":%d}", i % 2 == 0 ? "000101" : "000201", i, i));
        }
        server.setData("checkins", checkins.append("]").toString());
        agreedMember();
        openShopSearch(false);
        modal.findViewById(R.id.stamp_book).performClick();
        Intent book = shadowOf(modal).getNextStartedActivity();
        assertEquals(StampBookFragment.class, book.getSerializableExtra("fragmentClass"));
        modal = (ModalActivity) start(ModalActivity.class, book);

        // The first page asks for 10, so 10 of the 12 show while the count says 12. Scrolling to
        // the bottom asks from start 11, 1-based, and fills the list to 12.
        assertEquals("10", server.requests("getCheckinHistory").get(0).params.get("num"));
        assertEquals("Stamps: 12", ((TextView) modal.findViewById(R.id.stamp_count)).getText().toString());
        RecyclerView stamps = modal.findViewById(R.id.stamp_recycler_check_in);
        assertEquals(10, stamps.getAdapter().getItemCount());
        View newest = row(R.id.stamp_recycler_check_in, 0);
        assertEquals("Helsinki Central", text(newest, R.id.stamp_title));
        assertEquals("12/03/2025", text(newest, R.id.stamp_date));
        stamps.scrollBy(0, 100_000);
        settle();
        assertEquals("11", server.requests("getCheckinHistory").get(1).params.get("start"));
        assertEquals(12, stamps.getAdapter().getItemCount());

        // The region tab loads the country history once, hides the stamp count and lists the
        // regions in place of the check-ins.
        modal.findViewById(R.id.sort_prefectures_un_selected).performClick();
        settle();
        assertEquals(1, server.requests("getCountryCheckinHistory").size());
        assertEquals(View.GONE, modal.findViewById(R.id.stamp_count).getVisibility());
        assertEquals(View.VISIBLE, modal.findViewById(R.id.stamp_recycler_prefectures).getVisibility());
        assertEquals("Pirkanmaa", text(row(R.id.stamp_recycler_prefectures, 0), R.id.stamp_title));
        assertEquals("Uusimaa", text(row(R.id.stamp_recycler_prefectures, 1), R.id.stamp_title));
    }
}
