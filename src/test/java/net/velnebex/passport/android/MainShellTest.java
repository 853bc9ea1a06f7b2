/*
 * Drives MainActivity against the backend from BackendTestCase and checks its starting tab,
 * important-news balloon, drawer, bottom tabs and result handling. It also covers how the "target"
 * and "FIRST_BOTTOM_NAVIGATION" extras choose what opens, the version prompt, the Pinpoint
 * endpoint profile and the application's own start. Each test first stores an agreed member with
 * agreedMember, so the activity runs as for a returning member. After each click or start, the
 * test calls settle or waitFor before any assertion. The tests then read server.requests to learn
 * which calls the app made and in what number.
 */
package net.velnebex.passport.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile.EndpointProfile;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.SideMenuFragment;

import org.junit.Test;

/** The main screen around its tabs, the update prompt and the push profile. */
public class MainShellTest extends BackendTestCase {

    private MainActivity main(Intent intent) {
        // start already settles once; the second settle gives calls that the first replies
        // themselves set off time to finish before any assertion runs.
        MainActivity main = start(MainActivity.class, intent);
        settle();
        return main;
    }

    private MainActivity main() {
        return main(new Intent(app, MainActivity.class));
    }

    private static int destination(MainActivity main) {
        // Reads the navigation controller's current destination, so each check sees where the last
        // navigation, by tab, target or result, has landed.
        return main.navController.getCurrentDestination().getId();
    }

    /** Lets the drawer's slide run to its end: it moves on as frames are drawn. */
    private static void slide(MainActivity main) {
        // Ten 50 ms steps move the looper clock 500 ms in all; computeScroll is called by hand
        // after each step so the drawer's slide advances on every step.
        for (int i = 0; i < 10; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            main.drawerLayout.computeScroll();
        }
    }

    private static int icon(ImageButton button) {
        // Icons are compared by the resource ID their drawable was created from, read through the
        // Robolectric shadow, because two drawable objects cannot be compared by content.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theMainScreenOpensOnMyShopWithItsDrawerTabsAndCouponBadge() {
        agreedMember();
        MainActivity main = main();
        assertEquals(R.id.my_shop_fragment, destination(main));
        // currentTab is read from the class rather than the instance, so the tab is recorded where
        // code outside this activity object can also read it.
        assertEquals(MainActivity.BottomNavigationTab.MY_SHOP, MainActivity.currentTab);

        // the unread important news shows its balloon, which covers none of the tab's content
        View balloon = main.findViewById(R.id.important_news_balloon);
        assertEquals(View.VISIBLE, balloon.getVisibility());
        assertEquals(app.getString(R.string.important_news_balloon),
                ((TextView) ((ViewGroup) balloon).getChildAt(0)).getText().toString());
        int[] balloonAt = new int[2];
        int[] contentAt = new int[2];
        balloon.getLocationInWindow(balloonAt);
        main.findViewById(R.id.nav_host_fragment).getLocationInWindow(contentAt);
        // The content's top must lie at or below the balloon's bottom edge: a balloon at y=100
        // with height 40 needs the content at y of 140 or more.
        assertTrue(contentAt[1] >= balloonAt[1] + balloon.getHeight());

        // the new coupons badge the menu button, which opens the drawer with the side menu
        ImageButton menu = main.findViewById(R.id.actionbar_left_button);
        assertEquals(R.drawable.selector_navi_btn_menu_ex, icon(menu));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.left_drawer) instanceof SideMenuFragment);
        // The click only starts the drawer opening; slide finishes its movement, and settle then
        // lets the side menu's loads reach its views before they are read.
        menu.performClick();
        slide(main);
        settle();
        assertTrue(main.drawerLayout.isDrawerOpen(Gravity.LEFT));
        // the first account load reaches the open drawer, and opening it keeps the coupon badge
        assertEquals("Alex", ((TextView) main.findViewById(R.id.user_name_text_view)).getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.infomation_count)).getText().toString());
        assertEquals("2", ((TextView) main.findViewById(R.id.coupon_count)).getText().toString());
        assertEquals(R.drawable.selector_navi_btn_menu_ex, icon(menu));
        // back closes the drawer rather than leaving
        main.onBackPressed();
        // isFinishing stays false, which shows the open drawer took the back press instead of the
        // activity.
        assertFalse(main.isFinishing());

        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        // The bar has exactly four items; the selections below drive the navigation controller,
        // which is then read through destination.
        assertEquals(4, tabs.getMenu().size());
        tabs.setSelectedItemId(R.id.action_shopping);
        settle();
        assertEquals(R.id.shopping_fragment, destination(main));
        tabs.setSelectedItemId(R.id.action_membership_card);
        settle();
        assertEquals(R.id.membership_card_fragment, destination(main));
        assertEquals(MainActivity.BottomNavigationTab.MEMBERSHIP_CARD, MainActivity.currentTab);
    }

    @Test
    public void thePushTargetChoosesTheTabOrTheDrawer() {
        agreedMember();
        // "1-3" lands on the membership card tab; the cases below show "2-2" opening the drawer
        // over top_fragment and "5-1-N1" staying on my shop.
        MainActivity card = main(new Intent(app, MainActivity.class).putExtra("target", "1-3"));
        assertEquals(R.id.membership_card_fragment, destination(card));
        // The whole target string reaches the destination as its "target" argument, not only the
        // part that chose the tab.
        assertEquals("1-3", card.navController.getCurrentBackStackEntry().getArguments().getString("target"));

        MainActivity drawer = main(new Intent(app, MainActivity.class).putExtra("target", "2-2"));
        assertTrue(drawer.drawerLayout.isDrawerOpen(Gravity.LEFT));
        assertEquals(R.id.top_fragment, destination(drawer));

        MainActivity shop = main(new Intent(app, MainActivity.class).putExtra("target", "5-1-N1"));
        assertEquals(R.id.my_shop_fragment, destination(shop));
        // tabIndex 0 is the index of the my shop tab that this target keeps.
        assertEquals(0, shop.tabIndex);
    }

    @Test
    public void theFirstTabTheCallersPassIsTheOneRead() {
        agreedMember();
        MainActivity main = main(new Intent(app, MainActivity.class).putExtra("FIRST_BOTTOM_NAVIGATION", 2));
        // The value 2 passed in FIRST_BOTTOM_NAVIGATION is copied unchanged into tabIndex.
        assertEquals(2, main.tabIndex);
    }

    @Test
    public void resultsSwitchToFavouritesOrRestoreToTheMembershipCard() {
        agreedMember();
        MainActivity main = main();
        // Request code 110 with the CLICK result moves navigation to favourites and also selects
        // that item in the bottom bar, so the bar and the shown screen agree.
        main.onActivityResult(110, MainActivity.ClickResult.CLICK.getResult(), null);
        settle();
        assertEquals(R.id.favorite_fragment, destination(main));
        assertEquals(R.id.action_favorite, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());

        // a restored account: the push flags are fetched anew and the card is shown
        prefs().edit().putString("remindPush", "1").putString("campaignPush", "1").commit();
        // The count is taken before the result, so account loads from the start cannot satisfy the
        // check below.
        int accountLoads = server.requests("getAccountInfo").size();
        main.onActivityResult(310, 410, null);
        settle();
        assertEquals(R.id.membership_card_fragment, destination(main));
        assertTrue(server.requests("getAccountInfo").size() > accountLoads);
        // waitFor is used here rather than relying on the settle above, in case the push-status
        // request goes out after it.
        waitFor(() -> server.requests("getPushStatus").size() > 0);
        assertEquals("0", prefs().getString("campaignPush", ""));
    }

    @Test
    public void anUpdateRequiredShowsTheUpdatePromptWhichOpensTheCatalogue() {
        agreedMember();
        // generalList is replaced by one config entry whose requiedversion option1 is above the
        // installed version, so the app finds an update required.
        server.setData("generalList", "[{\"masterCategory\":\"config\",\"List\":[{\"Code\":\"requiedversion\",\"option1\":\"9.0.0\"}]}]");
        MainActivity main = main(new Intent(app, MainActivity.class).putExtra("target", "3-1"));
        DialogFragment prompt = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("VersionUpDialogFragment");
        assertNotNull(prompt);
        // A non-cancelable prompt cannot be dismissed by back or by a touch outside it, so the
        // user must go through its button.
        assertFalse(prompt.isCancelable());
        // The application's isInitialized flag is true once the prompt is shown; the next test
        // shows it stays false when no update is needed.
        assertTrue(MujiApplication.instance.isInitialized);

        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The opened address is the backend's base URL plus product_catalog_url, so it follows the
        // domain setting the backend was started on.
        assertTrue(browser.getDataString().startsWith(server.baseUrl()));
        assertTrue(browser.getDataString().endsWith(app.getString(R.string.product_catalog_url)));
    }

    @Test
    public void aNewerInstalledVersionWithATwoDigitPartIsNotAskedToUpdate() {
        agreedMember();
        // Installed 1.10.0 against required 1.9.0: compared part by part as numbers, 10 is above
        // 9, so no prompt is expected; the version name is set through the shadow package manager.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.10.0";
        server.setData("generalList", "[{\"masterCategory\":\"config\",\"List\":[{\"Code\":\"requiedversion\",\"option1\":\"1.9.0\"}]}]");
        MainActivity main = main(new Intent(app, MainActivity.class).putExtra("target", "3-1"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("VersionUpDialogFragment"));
        assertFalse(MujiApplication.instance.isInitialized);
    }

    @Test
    public void everyStartSendsTheEndpointProfileFromAccountCouponsAndPushSettings() {
        agreedMember();
        MainActivity main = main(new Intent(app, MainActivity.class).putExtra("target", "3-1"));
        // The profile fills in only after the account reply arrives, so the test waits until its
        // user ID is the member number before reading it.
        waitFor(() -> MEMBER.equals(profile(main).getUser().getUserId()));
        EndpointProfile profile = profile(main);
        // Profile attribute values are lists, so their toString is wrapped in brackets, as in
        // "[Alex]".
        assertEquals("[Alex]", profile.getUser().getUserAttributes().get("ProfileNickname").toString());
        assertEquals("[" + MEMBER + "]", profile.getUser().getUserAttributes().get("PassportID").toString());
        assertTrue(profile.getUser().getUserAttributes().get("CouponList").contains("WELCOME10"));
        assertEquals("[off]", profile.getAttribute("RemindPush").toString());
        assertEquals("[on]", profile.getAttribute("CampaignPush").toString());
        // The stored remindPush stays "1" while the profile reports RemindPush as off.
        assertEquals("1", prefs().getString("remindPush", ""));
    }

    private static EndpointProfile profile(MainActivity main) {
        // Reads the endpoint profile the targeting client holds locally on the activity's Pinpoint
        // manager.
        return main.pinpointManager.getTargetingClient().currentEndpoint();
    }

    @Test
    public void theAppStartReadsTheKeptCartStatusAndCreatesTheNotificationChannel() throws Exception {
        agreedMember();
        // an earlier run kept a net-store member's account and the cart status
        String members = server.dataJson().replaceFirst("\"netstoreId\": ?\"\"", "\"netstoreId\":\"NS-1\"");
        // The edited JSON is parsed back and only its members array is handed to setData, which
        // takes one section at a time.
        server.setData("members", new org.json.JSONObject(members).optJSONArray("members").toString());
        server.setData("cart", "[{\"jan\":\"4547315000011\",\"count\":1}]");
        // The callback ignores every outcome; the load is made so that the app keeps the account
        // it receives before the application starts again.
        new app.api.AccountApi(app).loadAccount(new app.api.ResponseCallback() {
            @Override public void onSuccess(org.json.JSONObject json) {}
            @Override public void onError(int code) {}
            @Override public void onFailure(String message) {}
        }, false);
        // waitFor proves the request reached the server; the settle after it lets the reply be
        // handled before the next step.
        waitFor(() -> server.requests("getAccountInfo").size() > 0);
        settle();
        new app.api.ShoppingCartStatusRequest(app).fetchShoppingCartStatus(false);
        waitFor(() -> server.requests("hasShoppingCart").size() > 0);
        settle();

        java.util.List<Boolean> heard = new java.util.ArrayList<>();
        // The listener is added before onCreate is called by hand, so what it hears comes from
        // this start alone.
        MujiApplication.connectionListeners.add(heard::add);
        ((MujiApplication) app).onCreate();
        // A singleton list of true means exactly one connection report was sent, and it was true.
        assertEquals(java.util.Collections.singletonList(true), heard);

        NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
        // The channel exists only after onCreate, and its name is the notification_channel_01_name
        // string.
        assertNotNull(manager.getNotificationChannel("muji_channel_01"));
        assertEquals(app.getString(R.string.notification_channel_01_name),
                manager.getNotificationChannel("muji_channel_01").getName().toString());
    }
}
