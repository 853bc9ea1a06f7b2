/*
 * Robolectric tests of the My Shop tab in MainActivity, run against the BackendTestCase test
 * backend. Each test sets that backend's data and any injected errors with setData before it
 * starts the activity as an agreed member. The helpers find the fragment the navigation host
 * currently shows. They also scroll nested RecyclerViews so that a row's holder is bound before it
 * is read or clicked. Assertions check the requests the backend recorded and the WebViewActivity
 * intents the app started. All helpers read the main field, so a test must start the activity
 * before it calls them.
 */
package net.velnebex.passport.android.myshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.location.LocationProvider;
import app.myshop.holder.MyShopChildHolder;
import app.myshop.holder.MyShopGrandchildHolder;
import app.myshop.home.EventAdapter;
import app.myshop.home.NearbyDigestAdapter;
import app.myshop.home.NewsAdapter;

import net.velnebex.passport.android.BackendTestCase;
import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.myshop.ShopNearbyInfo;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.myshop.MyShopFragment;
import net.velnebex.passport.android.view.fragment.myshop.MyShopNearbyInfoListFragment;
import net.velnebex.passport.android.view.fragment.top.TopFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The My Shop tab, its nearby-info list; the news paging and the location question. */
public class MyShopTest extends BackendTestCase {

    /**
     * The activity under test. openMyShop sets it, and so do the location tests, which build the
     * activity themselves.
     */
    private MainActivity main;

    /** n news items, newest first, each linking to its page. */
    private static String news(int n) {
        // Builds a JSON array by hand, so the comma goes before every item except the first.
        StringBuilder b = new StringBuilder("[");
        for (int i = 1; i <= n; i++) {
            // For i = 7 this gives id N007 and title "News 7". Every item has the same issue date.
            // The assertions below expect the {base} prefix of each link to come back as
            // server.baseUrl().
            b.append(i > 1 ? "," : "").append(String.format("{\"newsid\":\"N%03d\",\"category\":\"Store news\","
                    + "\"title\":\"News %d\",\"issue_date\":\"20250301100000\",\"link_url\":\"{base}/fi/fi/news/N%03d\"}", i, i, i));
        }
        return b.append("]").toString();
    }

    /** An agreed member's app as the splash starts it: without a location, My Shop is the first tab. */
    private MyShopFragment openMyShop() {
        // The member state must exist before the activity is created, because the cast on the next
        // line but one expects My Shop to be the first destination shown.
        agreedMember();
        main = start(MainActivity.class, new Intent(app, MainActivity.class));
        return (MyShopFragment) shown();
    }

    private Fragment shown() {
        // The current destination is read as the primary navigation fragment of the nav host's
        // child manager, not as a fragment found by id.
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // A row's holder exists only once the list has laid that position out. Without the scroll
        // and settle, findViewHolderForAdapterPosition returns null for an off-screen row.
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The section (label, more button, cards) that My Shop row 1 (nearby info) or 2 (events) holds. */
    private MyShopGrandchildHolder section(int position) {
        // Sections sit two levels down: the parent row's own grandchildRecycler holds, at position
        // 0, the holder with the label, the more button and the cards.
        MyShopGrandchildHolder row = (MyShopGrandchildHolder) row(main.findViewById(R.id.my_shop_parent_recycler), position);
        return (MyShopGrandchildHolder) row(row.grandchildRecycler, 0);
    }

    private NewsAdapter newsRow(int position) {
        // The parent list holds news at positions 0 and 3. With 8 news, row 0 has 6 items and row
        // 3 has the remaining 2.
        return (NewsAdapter) ((MyShopChildHolder) row(main.findViewById(R.id.my_shop_parent_recycler), position))
                .childRecycler.getAdapter();
    }

    private Intent nextPage() {
        // getNextStartedActivity takes the intent off the queue, so successive calls check
        // successive starts in order. If nothing was started, next is null and the test fails.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void myShopShowsTheFollowedShopsInfoEventsAndNewsAndOpensThem() {
        server.setData("news", news(8));
        openMyShop();
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        assertEquals(R.id.action_my_shop, tabs.getSelectedItemId());
        // The chain asks for the followed shops' digest and events, then the news
        assertEquals("000201,000101", server.requests("getNearByInfoDigest").get(0).params.get("shop_cd"));
        assertEquals("000201,000101", server.requests("getStoreEvents").get(0).params.get("shop_cd"));

        // The first six news on top, the rest below
        NewsAdapter top = newsRow(0);
        assertEquals(6, top.getItemCount());
        RecyclerView topCards = ((MyShopChildHolder) row(main.findViewById(R.id.my_shop_parent_recycler), 0)).childRecycler;
        View card = row(topCards, 0).itemView;
        assertEquals("News 1", ((TextView) card.findViewById(R.id.myshop_article_card_title)).getText().toString());
        // The issue date 20250301100000 is shown day first as 01/03/2025.
        assertEquals("01/03/2025", ((TextView) card.findViewById(R.id.myshop_article_card_term)).getText().toString());
        // 8 news minus the 6 on top leaves 2, so the lower row begins with News 7.
        assertEquals(2, newsRow(3).getItemCount());
        assertEquals("News 7", newsRow(3).newsList.get(0).title);

        MyShopGrandchildHolder nearby = section(1);
        assertEquals("Around your shops", nearby.textLabel.getText().toString());
        NearbyDigestAdapter digests = (NearbyDigestAdapter) nearby.grandchildRecycler.getAdapter();
        assertEquals("Harbour cafe", digests.digests.get(0).siteName);
        MyShopGrandchildHolder events = section(2);
        assertEquals(View.VISIBLE, events.moreLookingButton.getVisibility());
        View eventCard = row(events.grandchildRecycler, 0).itemView;
        assertEquals("Repair day", ((TextView) eventCard.findViewById(R.id.myshop_event_info_card_title)).getText().toString());
        assertEquals("Dates: 10/05 - 11/05", ((TextView) eventCard.findViewById(R.id.myshop_event_info_card_term)).getText().toString());

        // Reselecting the tab scrolls back to the top
        tabs.setSelectedItemId(R.id.action_my_shop);
        settle();
        RecyclerView list = main.findViewById(R.id.my_shop_parent_recycler);
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());

        // A news tap marks it read and opens it
        row(topCards, 0).itemView.performClick();
        settle();
        assertEquals("N001", server.requests("readNews").get(0).params.get("newsId"));
        assertEquals(server.baseUrl() + "fi/fi/news/N001", nextPage().getStringExtra("web_view_url"));
        // An event tap and a nearby-info tap open their pages
        section(2);
        eventCard = row(section(2).grandchildRecycler, 0).itemView;
        eventCard.performClick();
        assertEquals(server.baseUrl() + "fi/fi/events/E501", nextPage().getStringExtra("web_view_url"));
        row(section(1).grandchildRecycler, 0).itemView.performClick();
        assertEquals(server.baseUrl() + "fi/fi/nearby/cafe", nextPage().getStringExtra("web_view_url"));

        // The events' "more" opens the event list through the navigation action
        section(2).moreLookingButton.performClick();
        settle();
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        assertEquals(R.id.other_list_web_view, host.getNavController().getCurrentDestination().getId());
        assertEquals(app.getString(R.string.url_corporate_domain) + "fi/fi/event-list/",
                shown().getArguments().getString("web_view_url"));
    }

    @Test
    public void nearbyMoreListsTheInfoAroundEachFollowedShopAndBackReturns() {
        openMyShop();
        // With two followed shops, the more button opens the in-app list fragment. Its arguments
        // carry both shop codes, and it asks getNearByInfoAll for them.
        section(1).moreLookingButton.performClick();
        settle();
        MyShopNearbyInfoListFragment list = (MyShopNearbyInfoListFragment) shown();
        ShopNearbyInfo info = list.getArguments().getParcelable("shop_nearby_info");
        assertEquals("[000201, 000101]", info.items.toString());
        assertEquals("000201,000101", server.requests("getNearByInfoAll").get(0).params.get("shop_cd"));
        RecyclerView shops = main.findViewById(R.id.myshop_nearby_info_recycler);
        View shop = row(shops, 0).itemView;
        assertEquals("Helsinki Central", ((TextView) shop.findViewById(R.id.shop_name_label)).getText().toString());
        // Position 1 of the shop's inner recycler is its second nearby site.
        View site = row(shop.findViewById(R.id.nearby_info_list_recycler), 1).itemView;
        assertEquals("City library", ((TextView) site.findViewById(R.id.nearby_info_title)).getText().toString());
        assertEquals("450 m away", ((TextView) site.findViewById(R.id.nearby_info_distance)).getText().toString());
        site.performClick();
        assertEquals(server.baseUrl() + "fi/fi/nearby/library", nextPage().getStringExtra("web_view_url"));
        shop.findViewById(R.id.shop_url_button).performClick();
        assertEquals(server.baseUrl() + "fi/fi/store-detail/000101", nextPage().getStringExtra("web_view_url"));

        // Back pops to My Shop inside the same activity; it does not finish it.
        main.findViewById(R.id.buttonBack).performClick();
        settle();
        assertFalse(main.isFinishing());
        assertTrue(shown() instanceof MyShopFragment);
    }

    @Test
    public void nearbyMoreWithAnErrorShowsTheCachedListWithItsSites() {
        openMyShop();
        // The first visit succeeds, so a list is kept. Going back and failing the second load then
        // shows that kept list.
        section(1).moreLookingButton.performClick();
        settle();
        main.findViewById(R.id.buttonBack).performClick();
        settle();
        // The errors data maps a backend method to the result code it should answer with.
        server.setData("errors", "{\"getNearByInfoAll\": 201}");
        section(1).moreLookingButton.performClick();
        settle();
        assertTrue(shown() instanceof MyShopNearbyInfoListFragment);
        View shop = row(main.findViewById(R.id.myshop_nearby_info_recycler), 0).itemView;
        assertEquals("Helsinki Central", ((TextView) shop.findViewById(R.id.shop_name_label)).getText().toString());
        View site = row(shop.findViewById(R.id.nearby_info_list_recycler), 1).itemView;
        assertEquals("City library", ((TextView) site.findViewById(R.id.nearby_info_title)).getText().toString());
    }

    @Test
    public void nearbyMoreWithAnErrorAndNothingCachedShowsItsAlert() {
        // The error is set before any visit, so no list has been kept and the fragment shows its
        // alert.
        server.setData("errors", "{\"getNearByInfoAll\": 201}");
        openMyShop();
        section(1).moreLookingButton.performClick();
        settle();
        assertTrue(shown() instanceof MyShopNearbyInfoListFragment);
        assertEquals("No information around your shops could be loaded.", ((TextView) ShadowAlertDialog
                .getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void leavingTheNearbyListBeforeItsFailedLoadAnswersStaysOnMyShop() {
        // The failing reply is held back 1000 ms so the user can leave before it arrives.
        server.setData("errors", "{\"getNearByInfoAll\": {\"resultCode\": 201, \"delayMs\": 1000}}");
        openMyShop();
        section(1).moreLookingButton.performClick();
        // This waits only until the list is shown, so the delayed reply is still pending when back
        // is pressed. The assertions then show that its late failure leaves My Shop in place, with
        // one request sent.
        waitFor(() -> shown() instanceof MyShopNearbyInfoListFragment);
        main.findViewById(R.id.buttonBack).performClick();
        settle();
        assertEquals(1, server.requests("getNearByInfoAll").size());
        assertTrue(shown() instanceof MyShopFragment);
    }

    @Test
    public void withOneFollowedShopMoreOpensItsNearbyPage() {
        // With a single followed shop, the more button starts that shop's web page directly, and
        // navigation stays on My Shop.
        server.setData("favoriteShops", "[{\"shop_cd\":\"000101\"}]");
        openMyShop();
        section(1).moreLookingButton.performClick();
        Intent page = nextPage();
        assertEquals(app.getString(R.string.url_corporate_domain) + "fi/fi/shop-near-by-info/000101",
                page.getStringExtra("web_view_url"));
        assertTrue(shown() instanceof MyShopFragment);
    }

    @Test
    public void newsArePagedFromTheBottomOfTheList() {
        // 25 news: the first page fills 6 on top and 14 below, i.e. 20 items. The bottom of the
        // list then asks from start 21, 1-based, and the lower row grows to 19, ending with News
        // 25.
        server.setData("news", news(25));
        openMyShop();
        assertEquals(6, newsRow(0).getItemCount());
        assertEquals(14, newsRow(3).getItemCount());
        assertEquals(1, server.requests("getMujiNewsList").size());

        RecyclerView list = main.findViewById(R.id.my_shop_parent_recycler);
        list.scrollBy(0, 100_000);
        settle();
        assertEquals(2, server.requests("getMujiNewsList").size());
        assertEquals("21", server.requests("getMujiNewsList").get(1).params.get("start"));
        NewsAdapter lower = (NewsAdapter) ((MyShopChildHolder) list.findViewHolderForAdapterPosition(3)).childRecycler.getAdapter();
        assertEquals(19, lower.getItemCount());
        assertEquals("News 25", lower.newsList.get(18).title);
        // All 25 are there: the bottom asks for no more
        list.scrollBy(0, -500);
        list.scrollBy(0, 100_000);
        settle();
        assertEquals(2, server.requests("getMujiNewsList").size());
    }

    @Test
    public void afterAFailedNewsLoadShowingTheKeptNewsTheBottomStillPages() {
        server.setData("news", news(25));
        openMyShop();
        // On the next visit the first news request fails, and the news kept from the last one show
        server.setData("errors", "{\"getMujiNewsList\": {\"resultCode\": 201, \"times\": 1}}");
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        tabs.setSelectedItemId(R.id.action_membership_card);
        settle();
        tabs.setSelectedItemId(R.id.action_my_shop);
        settle();
        assertEquals(2, server.requests("getMujiNewsList").size());

        RecyclerView list = main.findViewById(R.id.my_shop_parent_recycler);
        list.scrollBy(0, 100_000);
        settle();
        // After the failure, the first bottom scroll asks again from start 1. The next one pages
        // on from 21, giving 4 requests in all and a lower row of 19 again.
        assertEquals("1", server.requests("getMujiNewsList").get(2).params.get("start"));
        list.scrollBy(0, -500);
        list.scrollBy(0, 100_000);
        settle();
        assertEquals(4, server.requests("getMujiNewsList").size());
        assertEquals("21", server.requests("getMujiNewsList").get(3).params.get("start"));
        NewsAdapter lower = (NewsAdapter) ((MyShopChildHolder) list.findViewHolderForAdapterPosition(3)).childRecycler.getAdapter();
        assertEquals(19, lower.getItemCount());
    }

    @Test
    public void withoutFollowedShopsOnlyTheNewsShow() {
        // With no followed shops, neither shop request is sent, and the label and more buttons of
        // both sections are hidden.
        server.setData("favoriteShops", "[]");
        server.setData("news", news(3));
        openMyShop();
        assertTrue(server.requests("getNearByInfoDigest").isEmpty());
        assertTrue(server.requests("getStoreEvents").isEmpty());
        assertEquals(3, newsRow(0).getItemCount());
        assertEquals(View.GONE, section(1).textLabel.getVisibility());
        assertEquals(View.GONE, section(1).moreLookingButton.getVisibility());
        assertEquals(View.GONE, section(2).moreLookingButton.getVisibility());
    }

    @Test
    public void aRefusedLocationIsAskedOnceAndKept() {
        agreedMember();
        // setup() carries the activity through create, start and resume. Settling lets the
        // permission request be made.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        main = controller.get();
        settle();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1});
        settle();
        assertFalse(prefs().getBoolean("locationPermission", true));
        assertFalse(prefs().getBoolean("isFirstLocationConfirm", true));

        // Pausing and resuming must not ask again: the last request stays the very same object,
        // and My Shop is still shown.
        controller.pause().resume();
        settle();
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
        assertTrue(shown() instanceof MyShopFragment);
    }

    @Test
    @Config(instrumentedPackages = "com.google.android.gms.common", shadows = PlayServices.Available.class)
    public void myShopTappedWhileTheFirstScreenLooksForNearbyShopsStaysShown() throws Exception {
        // PlayServices.install routes the fused location service's bind to a stub and resets the
        // recorded map calls. The class-level shadow reports Play services as available.
        PlayServices.install(app);
        agreedMember();
        // The static current tab is cleared so this launch starts on the first screen, which looks
        // for nearby shops.
        MainActivity.currentTab = null;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        server.setData("errors", "{\"getNearbyStoreList\": {\"delayMs\": 1000}}");
        // Not settled: the first screen waits for its location, which comes before its 5 s timeout
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        // locationHelper is private to TopFragment, so reflection reads it to hand the fix
        // straight to its listener.
        java.lang.reflect.Field helper = TopFragment.class.getDeclaredField("locationHelper");
        helper.setAccessible(true);
        Location fix = new Location("fused");
        fix.setLatitude(60.1699);
        fix.setLongitude(24.9384);
        ((LocationProvider) helper.get((TopFragment) shown())).locationListener.onLocationChanged(fix);
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        // The tab is tapped before the delayed nearby-shop reply lands. The settle below lets it
        // arrive, and My Shop must stay both shown and selected.
        tabs.setSelectedItemId(R.id.action_my_shop);
        // The shop reply lands after the user has left the first screen
        settle();
        assertEquals(1, server.requests("getNearbyStoreList").size());
        assertTrue(shown() instanceof MyShopFragment);
        assertEquals(R.id.action_my_shop, tabs.getSelectedItemId());
    }
}
