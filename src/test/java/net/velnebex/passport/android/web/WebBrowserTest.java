/*
 * Exercises WebViewActivity, the in-app browser, through intents from newWebViewIntent and
 * hand-built intents naming a fragmentClass, and through the web list page shown inside
 * MainActivity. Each test starts an activity, finds its WebView, and calls the installed
 * WebViewClient's callbacks by hand for errors, link overrides, HTTP auth and page start and
 * finish. Robolectric's WebView shadow records what was loaded and the history used by back.
 * Auto-login runs through most tests: a page opened when last_date_auto_login is not today first
 * asks getAutoLoginUrl, so tests that want a direct load store today's date first. FakeRequest
 * supplies the link objects the override callback takes.
 */
package net.velnebex.passport.android.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.myshop.holder.MyShopGrandchildHolder;

import net.velnebex.passport.android.BackendTestCase;
import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.view.fragment.myshop.MyShopFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.favorite.PerformanceTestWebFragment;
import net.velnebex.passport.android.view.fragment.webview.DisableAutoLoginWebViewFragment;
import net.velnebex.passport.android.view.fragment.webview.OtherDetailWebViewFragment;
import net.velnebex.passport.android.view.fragment.webview.OtherListWebViewFragment;
import net.velnebex.passport.android.view.fragment.webview.ProductDetailWebViewFragment;
import net.velnebex.passport.android.view.fragment.webview.ProductListWebViewFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The in-app browser opened through WebViewActivity's own intents, and the web pages inside
 * the main screen.
 */
public class WebBrowserTest extends BackendTestCase {

    private String page(String path) {
        // Paths are appended to the corporate domain string as they are, with no slash added.
        return app.getString(R.string.url_corporate_domain) + path;
    }

    private WebViewActivity open(String url) {
        // The intent gives a title and no share source. newWebViewIntent also picks the page
        // fragment from the URL, which eachPageTypeOpensItsFragment checks.
        return start(WebViewActivity.class, WebViewActivity.newWebViewIntent(app, url, "Title", null));
    }

    private static Fragment shown(Activity activity) {
        // The page fragment sits directly in the activity's R.id.content.
        return ((WebViewActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static WebViewClient client(Activity activity) {
        // No real page loads under Robolectric, so tests reach the fragment's client through the
        // shadow and call its callbacks themselves.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    private static String today() {
        // Uses the same dd/MM/yyyy pattern and Helsinki time zone as the stored auto-login date,
        // which autoLoginComesBeforeThePageOnceADay compares, so the two strings agree whatever
        // the machine's own zone.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.JAPAN);
        format.setTimeZone(TimeZone.getTimeZone("Europe/Helsinki"));
        return format.format(new Date());
    }

    @Test
    public void autoLoginComesBeforeThePageOnceADay() {
        agreedMember();
        String url = page("fi/fi/news/N1001");
        WebViewActivity activity = open(url);
        WebView webView = webView(activity);
        assertTrue(shown(activity) instanceof OtherDetailWebViewFragment);
        // The auto-login request asks to come back to the page and carries the member's barcode.
        // The WebView then loads the page with ?autologin=1 added, and today's date is stored so
        // later pages skip this step.
        assertEquals(url, server.requests("getAutoLoginUrl").get(0).params.get("redirectUrl"));
        assertEquals(MEMBER, server.requests("getAutoLoginUrl").get(0).params.get("barcodeNo"));
        assertEquals(url + "?autologin=1", shadowOf(webView).getLastLoadedUrl());
        assertEquals(today(), prefs().getString("last_date_auto_login", null));
        // The user agent ends with " ShopApp/" plus the package's version name, read by
        // versionName below.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" ShopApp/" + versionName()));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());

        // The same day the page opens at once.
        server.clearRequests();
        String other = page("fi/fi/events/E501");
        assertEquals(other, shadowOf(webView(open(other))).getLastLoadedUrl());
        // A second page on the same day loads at its own URL with no suffix and sends no
        // auto-login request.
        assertTrue(server.requests("getAutoLoginUrl").isEmpty());
    }

    @Test
    public void failedAutoLoginOpensThePageAndTriesAgainNextTime() {
        agreedMember();
        // The errors entry makes getAutoLoginUrl answer with 202. The page still loads, unchanged,
        // and no date is saved, so the next page tries auto-login again.
        server.setData("errors", "{\"getAutoLoginUrl\": 202}");
        String url = page("fi/fi/notification/");
        assertEquals(url, shadowOf(webView(open(url))).getLastLoadedUrl());
        assertNull(prefs().getString("last_date_auto_login", null));
    }

    @Test
    public void eachPageTypeOpensItsFragment() {
        agreedMember();
        // With today's date stored, auto-login is skipped and each page loads at exactly its own
        // URL.
        prefs().edit().putString("last_date_auto_login", today()).commit();
        String[][] cases = {
                {"fi/fi/product-detail/4547315000011", ProductDetailWebViewFragment.class.getName()},
                {"fi/fi/new-product-list/", ProductListWebViewFragment.class.getName()},
                {"fi/fi/category/chairs", ProductListWebViewFragment.class.getName()},
                {"store-detail/000101", OtherDetailWebViewFragment.class.getName()},
                {"fi/fi/shop-near-by-info/000101/", OtherListWebViewFragment.class.getName()},
                {"fi/fi/event-list/", OtherListWebViewFragment.class.getName()},
                {"fi/fi/login/", OtherListWebViewFragment.class.getName()},
        };
        // The path is the failure message, so a wrong mapping names its page. Detail paths
        // (product-detail, store-detail) get detail fragments, new-product-list and category get
        // the product list, and event-list, shop-near-by-info and login get the other list
        // fragment.
        for (String[] c : cases) {
            WebViewActivity activity = open(page(c[0]));
            assertEquals(c[0], c[1], shown(activity).getClass().getName());
            assertEquals(page(c[0]), shadowOf(webView(activity)).getLastLoadedUrl());
        }
        // The other pages the app builds: voice search results, suggested categories and SKUs, help.
        String[][] built = {
                {"https://127.0.0.1/fi/fi/store/search?keyword=shirt", ProductListWebViewFragment.class.getName()},
                {"fi/fi/search/category/C10/", ProductListWebViewFragment.class.getName()},
                {"4547315000011", ProductDetailWebViewFragment.class.getName()},
                {"fi/help-contact/", OtherListWebViewFragment.class.getName()},
        };
        for (String[] c : built) {
            // Only the intent is built here, not an activity. Full URLs are kept as given, and
            // paths go on the corporate domain, so a bare code after the domain such as
            // 4547315000011 maps to the product detail fragment.
            String url = c[0].startsWith("https:") ? c[0] : page(c[0]);
            assertEquals(c[0], c[1], ((Class<?>) WebViewActivity.newWebViewIntent(app, url, null, null)
                    .getSerializableExtra("fragmentClass")).getName());
        }
        // A detail page shares its own address unless the page it came from is given.
        Intent intent = WebViewActivity.newWebViewIntent(app, page("fi/fi/news/N1002"), "News", page("fi/fi/features/spring"));
        assertEquals(page("fi/fi/features/spring"), intent.getStringExtra("share_url"));
        // share_title is the title argument, "News", even when share_url comes from the source
        // page.
        assertEquals("News", intent.getStringExtra("share_title"));
    }

    @Test
    public void pageThatFailsToLoadShowsABlankPageAndTheNetworkAlert() {
        agreedMember();
        WebViewActivity activity = open(page("fi/fi/news/N1001"));
        WebView webView = webView(activity);
        // ERROR_HOST_LOOKUP through the four-argument callback simulates a failed load. The client
        // swaps in an empty HTML document, shows the network alert and hides the progress view.
        client(activity).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", page("fi/fi/news/N1001"));
        settle();
        assertEquals("<html><head></head><body></body></html>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.network_error_description),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_web_setting).getVisibility());
    }

    @Test
    public void linksCallbacksAuthAndBack() {
        agreedMember();
        prefs().edit().putString("last_date_auto_login", today()).putString("appleState", "S1").commit();
        WebViewActivity activity = open(page("fi/fi/news/N1001"));
        WebView webView = webView(activity);
        WebViewClient client = client(activity);

        // tel: goes to the dialler.
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0101234567"));
        // Robolectric's package manager resolves nothing on its own, so a dialler is registered
        // for exactly this dial intent to give the tel: link somewhere to go.
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dialer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        // true means the client handled the link itself and the WebView must not load it. The
        // started intent is ACTION_DIAL with the tel: URI as its data.
        assertTrue(client.shouldOverrideUrlLoading(webView, new FakeRequest("tel:0101234567")));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:0101234567", started.getDataString());
        // Ordinary links load in the page.
        assertFalse(client.shouldOverrideUrlLoading(webView, new FakeRequest(page("fi/fi/news/N1002"))));

        // Basic auth is answered only for the stage hotel domain.
        String[] given = new String[2];
        // The handler records whatever proceed receives. For this page on the corporate domain
        // nothing is given, so given[0] stays null.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override public void proceed(String user, String password) { given[0] = user; given[1] = password; }
        };
        client.onReceivedHttpAuthRequest(webView, handler, "127.0.0.1", "realm");
        assertNull(given[0]);

        // Back walks the page's history, then closes the browser.
        shadowOf(webView).pushEntryToHistory(page("fi/fi/news/N1001"));
        // Two history entries let back call goBack once. The second press finds no history left
        // and finishes the activity instead.
        shadowOf(webView).pushEntryToHistory(page("fi/fi/news/N1002"));
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stageHotelPagesAnswerBasicAuth() {
        agreedMember();
        prefs().edit().putString("last_date_auto_login", today()).commit();
        // Here the page itself is on the stage hotel domain, built with http from the resource.
        // The client answers the auth request with the hotel id and password string resources.
        String url = "http://" + app.getString(R.string.url_stage_hotel_domain) + "/fi/fi/news/N1";
        WebViewActivity activity = open(url);
        String[] given = new String[2];
        client(activity).onReceivedHttpAuthRequest(webView(activity), new HttpAuthHandler() {
            @Override public void proceed(String user, String password) { given[0] = user; given[1] = password; }
        }, "stage", "realm");
        assertEquals(app.getString(R.string.hotel_auth_id), given[0]);
        assertEquals(app.getString(R.string.hotel_auth_password), given[1]);
    }

    @Test
    public void appleSignInCallbackReturnsTheToken() {
        agreedMember();
        prefs().edit().putString("appleState", "S1").commit();
        // Naming DisableAutoLoginWebViewFragment directly loads the page with no getAutoLoginUrl
        // request, even though no date is stored in this test.
        Intent intent = new Intent(app, WebViewActivity.class)
                .putExtra("fragmentClass", DisableAutoLoginWebViewFragment.class)
                .putExtra("WEB_VIEW_URL", page("fi/fi/apple/"));
        WebViewActivity activity = start(WebViewActivity.class, intent);
        assertTrue(server.requests("getAutoLoginUrl").isEmpty());
        assertEquals(page("fi/fi/apple/"), shadowOf(webView(activity)).getLastLoadedUrl());
        // A token for another state is refused with the error alert, whose OK closes the page.
        WebViewActivity other = start(WebViewActivity.class, intent);
        client(other).shouldOverrideUrlLoading(webView(other),
                new FakeRequest("mujipassport://signInWithApple?id_token=T1&state=S2"));
        settle();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.api_error_message_failed),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertFalse(other.isFinishing());
        ((android.app.AlertDialog) alert).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(other.isFinishing());

        // With the matching state S1 the activity finishes at once with result code 1004 and the
        // id_token T1 as an extra.
        client(activity).shouldOverrideUrlLoading(webView(activity),
                new FakeRequest("mujipassport://signInWithApple?id_token=T1&state=S1"));
        assertTrue(activity.isFinishing());
        assertEquals(1004, shadowOf(activity).getResultCode());
        assertEquals("T1", shadowOf(activity).getResultIntent().getStringExtra("id_token"));
    }

    @Test
    public void performanceTestPageReportsItsTimes() {
        agreedMember();
        prefs().edit().putString("last_date_auto_login", today()).commit();
        // The performance page takes its URL and start time from the test extras. Calling
        // onPageStarted and then onPageFinished by hand makes it show its timing report as a
        // toast.
        Intent intent = new Intent(app, WebViewActivity.class)
                .putExtra("fragmentClass", PerformanceTestWebFragment.class)
                .putExtra("WEB_VIEW_TEST_URL", page("fi/fi/news/N1001"))
                .putExtra("WEB_VIEW_TEST_START_DATETIME", "2024/05/01 10:00:00.000");
        WebViewActivity activity = start(WebViewActivity.class, intent);
        WebView webView = webView(activity);
        assertEquals(page("fi/fi/news/N1001"), shadowOf(webView).getLastLoadedUrl());
        client(activity).onPageStarted(webView, page("fi/fi/news/N1001"), null);
        client(activity).onPageFinished(webView, page("fi/fi/news/N1001"));
        String report = ShadowToast.getTextOfLatestToast();
        // The report must repeat the start time it was given and contain no "null" text.
        assertTrue(report, report.contains("2024/05/01 10:00:00.000"));
        assertFalse(report, report.contains("null"));
    }

    private RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // A RecyclerView binds only rows it has laid out, so the list is scrolled and settled
        // before asking for the holder. findViewHolderForAdapterPosition returns null for a row
        // still not bound.
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position);
    }

    private static Fragment shownInMain(MainActivity main) {
        // The primary navigation fragment of the main nav host is the screen now showing.
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void inTheMainScreenAListPageOpensDetailPagesInTheBrowserAndBackReturns() {
        agreedMember();
        // No auto-login date is stored here, so the list page opened below goes through
        // auto-login.
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        // My Shop's events "more" opens the event list inside the main screen.
        RecyclerView rows = main.findViewById(R.id.my_shop_parent_recycler);
        // Row 2 of My Shop holds the events list, and the first item of that inner list has the
        // more button.
        RecyclerView events = ((MyShopGrandchildHolder) row(rows, 2)).grandchildRecycler;
        ((MyShopGrandchildHolder) row(events, 0)).moreLookingButton.performClick();
        settle();
        Fragment list = shownInMain(main);
        assertTrue(list instanceof OtherListWebViewFragment);
        WebView webView = list.getView().findViewById(R.id.webView);
        String eventList = page("fi/fi/event-list/");
        // The list page loads inside the main screen with ?autologin=1 and makes the main back
        // button visible.
        assertEquals(eventList + "?autologin=1", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonBack).getVisibility());

        // Detail links open in the browser, in their page type's fragment; list links stay.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Clearing earlier starts means getNextStartedActivity returns only what the links below
        // open.
        shadowOf(main).clearNextStartedActivities();
        // A detail link starts WebViewActivity with OtherDetailWebViewFragment and shares its own
        // URL. A product-detail link gets ProductDetailWebViewFragment, and a list link returns
        // false and starts nothing.
        client.shouldOverrideUrlLoading(webView, new FakeRequest(page("fi/fi/events/E501")));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OtherDetailWebViewFragment.class, next.getSerializableExtra("fragmentClass"));
        assertEquals(page("fi/fi/events/E501"), next.getStringExtra("share_url"));
        client.shouldOverrideUrlLoading(webView, new FakeRequest(page("fi/fi/product-detail/4547315000011")));
        assertEquals(ProductDetailWebViewFragment.class, shadowOf(main).getNextStartedActivity().getSerializableExtra("fragmentClass"));
        assertFalse(client.shouldOverrideUrlLoading(webView, new FakeRequest(page("fi/fi/new-product-list/"))));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Back walks the page's history, then returns to My Shop.
        shadowOf(webView).pushEntryToHistory(eventList);
        shadowOf(webView).pushEntryToHistory(page("fi/fi/new-product-list/"));
        // The main back button first calls goBack while the page has history, keeping the same
        // fragment. With no history left it returns to My Shop without finishing the main
        // activity.
        main.findViewById(R.id.buttonBack).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertSame(list, shownInMain(main));
        main.findViewById(R.id.buttonBack).performClick();
        settle();
        assertFalse(main.isFinishing());
        assertTrue(shownInMain(main) instanceof MyShopFragment);
    }

    private String versionName() {
        try {
            // getPackageInfo throws a checked exception, so any failure is turned into an
            // assertion failure for the user agent check.
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A link the page follows. */
    static final class FakeRequest implements android.webkit.WebResourceRequest {
        private final Uri uri;
        FakeRequest(String url) { uri = Uri.parse(url); }
        @Override public Uri getUrl() { return uri; }
        /**
         * Only getUrl carries test data. The other answers describe a user-tapped main-frame GET
         * that is not a redirect and has no headers.
         */
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return true; }
        @Override public String getMethod() { return "GET"; }
        @Override public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
    }
}
