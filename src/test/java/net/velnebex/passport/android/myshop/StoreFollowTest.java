/*
 * Tests the onboarding step that offers shops to follow, once with location allowed and once
 * refused. It also covers reopening after an earlier refusal. Each test opens StoreFollowActivity
 * with the tab's data served by the test backend. open answers the location request, and the tests
 * then toggle rows. start taps the start button and runs the follow service by hand. The
 * assertions read which addFavoriteStore requests reached the server and which bottom tab
 * MainActivity is told to open first. Nothing but the activity field is shared between the
 * helpers, and open (or a direct start) must run before row or start.
 */
package net.velnebex.passport.android.myshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.velnebex.passport.android.BackendTestCase;
import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.StoreFollowActivity;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.service.IntroFollowStoreService;
import net.velnebex.passport.android.view.fragment.intro.IntroStoreFollowFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Following shops at onboarding. Nothing in the app starts StoreFollowActivity, so the
 * tests open it by its intent, with the push target a launcher intent would carry on.
 */
@Config(instrumentedPackages = "com.google.android.gms.common", shadows = PlayServices.Available.class)
public class StoreFollowTest extends BackendTestCase {

    /**
     * Set by open or by a test that starts the activity itself; row and start read it, so they
     * fail if called first.
     */
    private StoreFollowActivity activity;

    @Before
    public void playServices() throws Exception {
        // Runs before every test so that Play services code in the activity finds services
        // available.
        PlayServices.install(app);
    }

    /** Opens the step; the recommended shops load, then the location permission is asked and answered. */
    private IntroStoreFollowFragment open(boolean allowLocation) {
        // The member must exist before the activity starts, since the step loads recommended shops
        // on creation.
        agreedMember();
        // The "target" extra is only carried along; start checks it reappears unchanged on the
        // MainActivity intent.
        activity = start(StoreFollowActivity.class, new Intent(app, StoreFollowActivity.class).putExtra("target", "5-1-N1001"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Only the first requested permission is checked, and it must be fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        if (allowLocation) {
            // The grant is recorded before the result is delivered, so any later permission check
            // by the app agrees with the result array.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // The result codes are PackageManager.PERMISSION_GRANTED (0) and PERMISSION_DENIED (-1).
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {allowLocation ? 0 : -1});
        // The step is the fragment the activity places in R.id.content; the cast fails if another
        // fragment is shown there.
        return (IntroStoreFollowFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Scrolls first because findViewHolderForAdapterPosition returns null for a position that is
     * not laid out, which would throw here.
     */
    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.shop_follow_nearby_store_recycler);
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.store_follow_shop_name)).getText().toString();
    }

    /** Taps start; returns the MainActivity intent, after running the follow service it started. */
    private Intent start() {
        // The click is followed by a scan of started services rather than a single read, since
        // other intents may come first.
        activity.findViewById(R.id.start_up_app_button).performClick();
        Intent service = shadowOf(activity).getNextStartedService();
        while (service.getComponent() == null) {
            // the fused location and advertising ID services of Play services, bound on their own threads
            service = shadowOf(activity).getNextStartedService();
        }
        assertEquals(IntroFollowStoreService.class.getName(), service.getComponent().getClassName());
        // The service is built and run on the test thread, so the follow requests are issued
        // before the assertions that follow.
        Robolectric.buildService(IntroFollowStoreService.class, service).create().get().onHandleIntent(service);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("5-1-N1001", main.getStringExtra("target"));
        // The step finishes itself after handing over to MainActivity.
        assertTrue(activity.isFinishing());
        return main;
    }

    @Test
    public void recommendedAndNearbyShopsAreFollowedAtStart() {
        IntroStoreFollowFragment step = open(true);
        Location fix = new Location("fused");
        fix.setLatitude(60.1699);
        fix.setLongitude(24.9384);
        // The fix goes straight to the requester's listener, which triggers the nearby shop query
        // asserted next.
        step.locationRequester.locationListener.onLocationChanged(fix);
        settle();
        // The nearby query must carry exactly these dist and mainShopFlag values as sent by the
        // step.
        assertEquals("3.0", server.requests("getNearbyStoreList").get(0).params.get("dist"));
        assertEquals("1", server.requests("getNearbyStoreList").get(0).params.get("mainShopFlag"));
        // Recommended first, then the nearby one, three at most
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.shop_follow_nearby_store_recycler)).getAdapter().getItemCount());
        // Row 0 is a recommended shop and row 2 the nearby one; both are toggled on before
        // starting.
        assertEquals("Espoo Harbour", name(row(0)));
        assertEquals("Helsinki Central", name(row(2)));
        ((ToggleButton) row(0).findViewById(R.id.store_follow_toggle_button)).performClick();
        ((ToggleButton) row(2).findViewById(R.id.store_follow_toggle_button)).performClick();

        Intent main = start();
        // a request is logged before it is answered: wait until the new shop is stored too
        waitFor(() -> server.requests("addFavoriteStore").size() == 2
                && server.data("favoriteShops").toString().contains("000102"));
        // one request per followed shop, in whichever order they arrive
        Set<String> sent = new HashSet<>();
        // The shop codes are collected into a set because the two requests can arrive in either
        // order.
        server.requests("addFavoriteStore").forEach(r -> sent.add(r.params.get("shop_cd")));
        assertEquals(new HashSet<>(Arrays.asList("000101", "000102")), sent);
        // The first shop must also be stored server side, not only requested.
        assertTrue(server.data("favoriteShops").toString().contains("000101"));
        // A shop was found nearby: the membership card is the tab asked for
        assertEquals(MainActivity.BottomNavigationTab.MEMBERSHIP_CARD.getIndex(), main.getIntExtra("FIRST_BOTTOM_NAVIGATION", -1));
    }

    @Test
    public void openedAgainAfterLocationWasRefusedTheRecommendedShopsAreOffered() {
        agreedMember();
        // These stored flags mark the location question as already asked and refused, so the
        // reopened step must not ask again.
        prefs().edit().putBoolean("isFirstLocationConfirm", false).putBoolean("locationPermission", false).commit();
        activity = start(StoreFollowActivity.class, new Intent(app, StoreFollowActivity.class));
        // A null last request proves no permission dialog was raised this time.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        RecyclerView list = activity.findViewById(R.id.shop_follow_nearby_store_recycler);
        assertNotNull(list.getAdapter());
        // Only the two recommended shops are listed, as no location is available.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void withLocationRefusedOnlyRecommendedShopsAreOffered() {
        open(false);
        settle();
        // With location refused no nearby query is ever sent.
        assertTrue(server.requests("getNearbyStoreList").isEmpty());
        // The refusal is stored as false under isFirstLocationConfirm, the flag the reopen test
        // presets.
        assertEquals(false, prefs().getBoolean("isFirstLocationConfirm", true));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.shop_follow_nearby_store_recycler)).getAdapter().getItemCount());
        assertEquals("Tampere Square", name(row(1)));
        ((ToggleButton) row(1).findViewById(R.id.store_follow_toggle_button)).performClick();

        Intent main = start();
        waitFor(() -> server.requests("addFavoriteStore").size() == 1);
        assertEquals("000201", server.requests("addFavoriteStore").get(0).params.get("shop_cd"));
        // With no nearby shop found, MainActivity is told to open the My Shop tab instead of the
        // membership card.
        assertEquals(MainActivity.BottomNavigationTab.MY_SHOP.getIndex(), main.getIntExtra("FIRST_BOTTOM_NAVIGATION", -1));
    }
}
