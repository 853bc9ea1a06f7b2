/*
 * Tests the Shopping tab against page data served by the test backend. The tab loads page info and
 * page history, shows each section, and opens service links, category cards and "See all" in
 * different web hosts. Later tests check that the stored copy of the page drops maintenance
 * messages. That copy is shown when both loads fail, and with no copy both failures hide every
 * section and raise an error dialog. The last test follows a recently viewed item to its product
 * page, through auto-login once, then a browser hand-off and a second open that skips auto-login.
 * The maintenance helper must run before main() so the first load includes the message.
 */
package net.velnebex.passport.android.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.dialog.ListDialogFragment;
import net.velnebex.passport.android.fragment.web.MultipleChoiceProductWebFragment;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.shopping.ShoppingFragment;
import net.velnebex.passport.android.view.fragment.webview.WebViewFragment;

import app.api.shopping.ShoppingPageApi;
import net.velnebex.passport.android.model.shopping.ShoppingPageInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The Shopping tab. */
public class ShoppingTabTest extends ShoppingTestCase {

    /** The example shopping page with a maintenance message added. */
    private void pageWithMaintenanceMessage() throws Exception {
        // Edits the backend's data in place: the page object is read from the full data JSON,
        // extended, and written back under the same key.
        JSONObject page = new JSONObject(server.dataJson()).getJSONObject("shoppingPageInfo");
        page.put("maintenance_message_list", new JSONArray().put("Orders pause on Sunday night."));
        server.setData("shoppingPageInfo", page.toString());
    }

    private static void tap(RecyclerView list, int position) {
        // Unlike the search suggestions, these rows take the click on the row view itself.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void shoppingTabShowsEverySectionAndOpensWhatItsTapsName() throws Exception {
        agreedMember();
        pageWithMaintenanceMessage();
        MainActivity activity = main();
        tab(activity, R.id.action_shopping);

        ShoppingFragment fragment = shown(activity);
        // The page request is keyed by the member's barcode number; history is requested starting
        // from 1.
        assertEquals(MEMBER, server.requests("getShoppingPageInfo").get(0).params.get("barcodeNo"));
        assertEquals("1", server.requests("getPageHistory").get(0).params.get("start"));
        assertEquals(1, fragment.featureViewPager.getAdapter().getCount());
        // With a single feature page there is nothing to page through, so its indicator is hidden.
        assertEquals(View.GONE, fragment.featureIndicator.getVisibility());
        assertEquals(2, fragment.serviceViewPager.getAdapter().getCount());
        // The service pager's two pages give two indicator children.
        assertEquals(2, fragment.serviceIndicator.getChildCount());
        assertEquals(1, fragment.freeAreaFirstRecycler.getAdapter().getItemCount());
        // Only the first free area has content; the second is hidden.
        assertEquals(View.GONE, fragment.freeAreaSecondRecycler.getVisibility());
        // The visible texts in layout order, from the maintenance message at the top to the
        // services section at the bottom.
        assertEquals(java.util.Arrays.asList("Orders pause on Sunday night.", "New items", "See all", "Clothing", "Cotton shirt",
                "Gifts", "Categories", "Home", "Chairs", "Recently viewed", "Recycled paper", "Paper notebook", "Oak", "Oak stool",
                "Services", "Repair service"), texts(fragment.getView()));

        // a service link opens in a modal web view, a category card in the in-app browser
        tap(fragment.serviceRecycler, 0);
        Intent service = nextStarted(activity);
        // Service links open in ModalActivity with a WebViewFragment and a WEB_VIEW_URL extra.
        assertEquals(ModalActivity.class.getName(), service.getComponent().getClassName());
        assertEquals(WebViewFragment.class, service.getSerializableExtra("fragmentClass"));
        assertEquals(base() + "fi/fi/services/repair", service.getStringExtra("WEB_VIEW_URL"));
        // Each CMS category entry is a group whose second child is the RecyclerView of its cards;
        // the first card of the first entry is tapped.
        tap((RecyclerView) ((android.view.ViewGroup) fragment.cmsCategoryRecycler.getChildAt(0)).getChildAt(1), 0);
        Intent category = nextStarted(activity);
        assertEquals(WebViewActivity.class.getName(), category.getComponent().getClassName());
        // Category cards go to WebViewActivity instead, with the lower-case web_view_url extra.
        assertEquals(base() + "fi/fi/category/chairs", category.getStringExtra("web_view_url"));

        // "See all" opens the new product list in the tab's web view
        fragment.newItemButton.performClick();
        settle();
        // "See all" stays inside MainActivity; the new destination's arguments carry the list URL.
        assertEquals(base() + "fi/fi/new-product-list/",
                activity.navController.getCurrentBackStackEntry().getArguments().getString("web_view_url"));
    }

    @Test
    public void pageIsCachedWithoutMaintenanceMessagesAndShownFromCacheWhenTheServerFails() throws Exception {
        agreedMember();
        pageWithMaintenanceMessage();
        MainActivity activity = main();
        tab(activity, R.id.action_shopping);
        // The live load shows the maintenance section.
        assertEquals(View.VISIBLE, ((ShoppingFragment) shown(activity)).maintenanceRecycler.getVisibility());
        ShoppingPageInfo cached = new ShoppingPageApi(app).getShoppingPageInfo();
        // Read back through ShoppingPageApi, the stored page keeps the special articles but has no
        // maintenance messages.
        assertTrue(cached.maintenanceMessages.isEmpty());
        assertEquals(1, cached.specialArticles.size());

        // From here both page requests answer 500.
        server.setData("errors", "{\"getShoppingPageInfo\": 500, \"getPageHistory\": 500}");
        tab(activity, R.id.action_shopping);
        ShoppingFragment fragment = shown(activity);
        // Reopening the tab sends a second page request, which fails.
        assertEquals(2, server.requests("getShoppingPageInfo").size());
        // The page is drawn from the stored copy, so maintenance stays hidden while the other
        // sections show, and no dialog is raised.
        assertEquals(View.GONE, fragment.maintenanceRecycler.getVisibility());
        assertEquals(View.VISIBLE, fragment.newItemRecycler.getVisibility());
        assertEquals(View.VISIBLE, fragment.recentlyViewedRecycler.getVisibility());
        assertEquals(View.VISIBLE, fragment.rootView.findViewById(R.id.shopping_fragment_bottom_view).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void bothLoadsFailingWithNoCacheHideTheSectionsAndAlertOnce() {
        agreedMember();
        // An error can be a bare status or an object with status and body; both loads fail here.
        server.setData("errors", "{\"getShoppingPageInfo\": 500, \"getPageHistory\": {\"status\": 503, \"body\": \"down\"}}");
        MainActivity activity = main();
        tab(activity, R.id.action_shopping);

        ShoppingFragment fragment = shown(activity);
        // Each failed load is counted, so both failures give 2.
        assertEquals(2, fragment.failureCount);
        assertEquals(View.GONE, fragment.rootView.findViewById(R.id.shopping_fragment_bottom_view).getVisibility());
        assertEquals(java.util.Collections.emptyList(), texts(fragment.getView()));
        // The latest dialog carries the failed-to-get-data message.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(app.getString(R.string.api_error_message_failed_get_data)));
    }

    /** The product page by JAN, from a recently viewed item. */
    @Test
    public void recentlyViewedItemOpensItsProductPageWithAutoLoginOnceADay() throws Exception {
        agreedMember();
        MainActivity activity = main();
        tab(activity, R.id.action_shopping);
        tap(((ShoppingFragment) shown(activity)).recentlyViewedRecycler, 0);
        // Tapping a recently viewed item starts WebViewActivity, which openNext returns.
        WebViewActivity page = (WebViewActivity) openNext(activity);

        MultipleChoiceProductWebFragment fragment =
                (MultipleChoiceProductWebFragment) page.getSupportFragmentManager().findFragmentById(R.id.content);
        String url = base() + "fi/fi/product-detail/4547315000028";
        assertEquals(url, server.requests("getAutoLoginUrl").get(0).params.get("redirectUrl"));
        // The web view loads the product URL with autologin=1 appended, with JavaScript enabled.
        assertEquals(url + "?autologin=1", shadowOf(fragment.webView).getLastLoadedUrl());
        assertTrue(fragment.webView.getSettings().getJavaScriptEnabled());

        // "open in browser" hands the page to the system
        ListDialogFragment.create(fragment, 1, null, new String[] {"Open in browser"}).show(page.getSupportFragmentManager(), "list");
        settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent browser = nextStarted(page);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Choosing the entry starts an ACTION_VIEW intent for the URL the web view currently
        // shows.
        assertEquals(fragment.webView.getUrl(), browser.getDataString());

        // later the same day the page opens without logging in again
        page = start(WebViewActivity.class, WebViewActivity.newMultipleChoiceProductIntent(app, "4547315000011", "Cotton shirt", null));
        assertEquals(1, server.requests("getAutoLoginUrl").size());
        assertEquals(base() + "fi/fi/product-detail/4547315000011", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
