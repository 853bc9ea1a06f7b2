/*
 * Opens pages whose intents the tests build themselves: WebViewActivity with the cart or net-store
 * registration fragment as fragmentClass, and ModalActivity with the share fragment. Each test
 * seeds the test server's data (cart lines, header maps, members) or its error replies, then
 * starts the activity. It checks the requests sent, the URL and extra headers the WebView loaded,
 * and how the screen responds to callbacks and taps. The cart tests follow a page from load to
 * close. The share tests follow the service checkboxes and the post button through the link-status
 * checks.
 */
package net.velnebex.passport.android.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import android.widget.Button;
import android.widget.CheckBox;

import app.util.AppUtils;

import net.velnebex.passport.android.BackendTestCase;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.fragment.common.ShareFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.web.CartWebFragment;
import net.velnebex.passport.android.fragment.web.NetStoreRegisterFragment;
import net.velnebex.passport.android.view.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Pages that nothing in the code opens: the cart and net-store pages in WebViewActivity
 * as its fragmentClass, the share screen in ModalActivity.
 */
public class WebPagesTest extends BackendTestCase {

    private WebViewActivity open(Class<?> fragment, Intent extras) {
        // fragmentClass picks the page fragment, and the caller's extras, such as header_map, are
        // copied on top of it.
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("fragmentClass", fragment).putExtras(extras);
        return start(WebViewActivity.class, intent);
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    private void loggedInToday() {
        // Stores today in the dd/MM/yyyy Helsinki format the auto-login check compares, so the
        // page loads directly with no getAutoLoginUrl request.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.JAPAN);
        format.setTimeZone(TimeZone.getTimeZone("Europe/Helsinki"));
        prefs().edit().putString("last_date_auto_login", format.format(new Date())).commit();
    }

    @Test
    public void cartPageOpensTheBasketThenClearsThePassportCartAndCloses() {
        agreedMember();
        loggedInToday();
        server.setData("cart", "[{\"jan\": \"4547315000011\", \"qty\": 2}, {\"jan\": \"4547315000028\", \"qty\": 1}]");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Cart-Session", "c1");
        WebViewActivity activity = open(CartWebFragment.class, new Intent().putExtra("header_map", headers));
        WebView webView = webView(activity);

        // Each cart line becomes jan-<code>-<qty>, joined with & in the server's order, and
        // cart_param follows: the two lines give jan-4547315000011-2&jan-4547315000028-1.
        String cart = app.getString(R.string.url_corporate_domain) + "fi/fi/cart/basket/"
                + "jan-4547315000011-2&jan-4547315000028-1" + app.getString(R.string.cart_param);
        assertEquals(1, server.requests("getPassportCart").size());
        assertEquals(cart, shadowOf(webView).getLastLoadedUrl());
        // The header_map passed in goes along as the load's extra HTTP headers.
        assertEquals(headers, shadowOf(webView).getLastAdditionalHttpHeaders());

        // Once the page has loaded, the passport cart is cleared, once.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // onPageFinished is called twice, yet clearPassportCart must go out only once, and the
        // server's cart ends empty.
        client.onPageFinished(webView, cart);
        settle();
        client.onPageFinished(webView, cart);
        settle();
        assertEquals(1, server.requests("clearPassportCart").size());
        assertTrue(((List<?>) server.data("cart")).isEmpty());

        // The string form of shouldOverrideUrlLoading is used here. The client takes the cartclose
        // link and finishes the activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mujipassport://cartclose"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cartPageAutoLoginsFirstWithTheEmptyBasket() {
        agreedMember();
        server.setData("cart", "[]");
        WebViewActivity activity = open(CartWebFragment.class, new Intent());
        String cart = app.getString(R.string.url_corporate_domain) + "fi/fi/cart/" + app.getString(R.string.cart_param);
        // An empty cart uses the plain cart path with cart_param. With no date stored it goes
        // through auto-login, and autologin=1 is joined with & here rather than the ? used on
        // plain pages.
        assertEquals(cart, server.requests("getAutoLoginUrl").get(0).params.get("redirectUrl"));
        assertEquals(cart + "&autologin=1", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void netStoreRegistrationLoadsWithTheServersHeader() {
        agreedMember();
        loggedInToday();
        server.setData("cartHeader", "{\"X-Member-Channel\": \"app\", \"X-Register-Token\": \"r1\"}");
        WebViewActivity activity = open(NetStoreRegisterFragment.class, new Intent());
        // The header request carries the member barcode and the salt as app_auth_key. The JSON
        // object returned becomes the extra headers, key by key.
        Map<String, String> sent = server.requests("getNetUserRegistHeader").get(0).params;
        assertEquals(MEMBER, sent.get("barcodeNo"));
        assertEquals(MEMBER_SALT, sent.get("app_auth_key"));
        WebView webView = webView(activity);
        assertEquals(app.getString(R.string.url_net_store_register), shadowOf(webView).getLastLoadedUrl());
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Member-Channel", "app");
        headers.put("X-Register-Token", "r1");
        assertEquals(headers, shadowOf(webView).getLastAdditionalHttpHeaders());
    }

    @Test
    public void leavingTheNetStorePageBeforeItsAutoLoginAnswersDoesNotCrash() {
        agreedMember();
        // delayMs holds back the getAutoLoginUrl answer for two seconds, so the activity can be
        // torn down while that request is still open.
        server.setData("errors", "{\"getAutoLoginUrl\": {\"delayMs\": 2000}}");
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("fragmentClass", NetStoreRegisterFragment.class);
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        // Waiting until the request has reached the server makes the teardown fall mid-request,
        // not before it starts.
        waitFor(() -> !server.requests("getAutoLoginUrl").isEmpty());
        page.pause().stop().destroy();
        settle();
        // The late answer arrives after destroy; the test passes only if nothing throws and no
        // auto-login date is stored.
        assertNull(prefs().getString("last_date_auto_login", null));
    }

    private ModalActivity share(ShareFragment.ShareType type, String members) {
        // Seeds the members data and opens the share screen for mgid mg-1 with a fixed URL and
        // message, so the caller chooses only the share type and the linked services.
        agreedMember();
        server.setData("members", members);
        Intent intent = new Intent(app, ModalActivity.class).putExtra("fragmentClass", ShareFragment.class)
                .putExtra("mgid", "mg-1").putExtra("url", "http://news.example/N1")
                .putExtra("message", "Nice news").putExtra("shareType", type);
        return start(ModalActivity.class, intent);
    }

    @Test
    public void newsShareOffersTheLinkedServicesAndPosts() {
        ModalActivity activity = share(ShareFragment.ShareType.NEWS,
                "[{\"barcodeNo\": \"" + MEMBER + "\", \"mgid\": \"mg-1\", \"twitterId\": \"tw-1\"}]");
        Map<String, String> asked = server.requests("getSNSConnectInfo").get(0).params;
        assertEquals("mg-1", asked.get("mgid"));
        // The link-status request sends the mgid and the md5 of the salt string followed by that
        // mgid.
        assertEquals(AppUtils.md5("YOUR_MGID_HASH_SALT" + "mg-1"), asked.get("mgid_hash"));
        CheckBox twitter = activity.findViewById(R.id.twitter_checkbox);
        Button post = activity.findViewById(R.id.contribute_button);
        // Only the service with an id in the member entry can be checked, and posting stays
        // disabled until one is checked.
        assertTrue(twitter.isEnabled());
        assertFalse(((CheckBox) activity.findViewById(R.id.facebook_checkbox)).isEnabled());
        assertFalse(((CheckBox) activity.findViewById(R.id.mixi_checkbox)).isEnabled());
        assertEquals(app.getString(R.string.share_news), post.getText().toString());
        assertFalse(post.isEnabled());

        twitter.performClick();
        assertTrue(post.isEnabled());
        // Posting sends the message, the URL and the checked service as sns_linkage, then finishes
        // with RESULT_OK.
        post.performClick();
        settle();
        Map<String, String> sent = server.requests("shareMessage").get(0).params;
        assertEquals("Nice news", sent.get("text"));
        assertEquals("http://news.example/N1", sent.get("url"));
        assertEquals("twitter", sent.get("sns_linkage"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void withoutTheLinkStatusCheckingAServiceSaysItIsNotLinked() {
        // With getSNSConnectInfo answering status 500, the screen opens with an alert, which is
        // dismissed through its positive button before anything else is tapped.
        server.setData("errors", "{\"getSNSConnectInfo\": {\"status\": 500}}");
        ModalActivity activity = share(ShareFragment.ShareType.NEWS,
                "[{\"barcodeNo\": \"" + MEMBER + "\", \"mgid\": \"mg-1\", \"twitterId\": \"tw-1\"}]");
        // the user closes the alert that the failed status request showed
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        CheckBox twitter = activity.findViewById(R.id.twitter_checkbox);
        twitter.performClick();
        settle();
        // Checking the service then leaves it unticked, keeps posting disabled and shows the
        // not-connected alert.
        assertFalse(twitter.isChecked());
        assertFalse(((Button) activity.findViewById(R.id.contribute_button)).isEnabled());
        assertEquals(app.getString(R.string.mymuji_contribute_no_connect),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void checkInShareChecksFacebookFirstAndReportsAFailedPost() {
        ModalActivity activity = share(ShareFragment.ShareType.CHECKIN,
                "[{\"barcodeNo\": \"" + MEMBER + "\", \"mgid\": \"mg-1\", \"facebookId\": \"fb-1\"}]");
        // The submit error is set only after the screen has opened, so the link-status request
        // made at start still succeeded.
        server.setData("errors", "{\"submitSNS\": 301}");
        ((CheckBox) activity.findViewById(R.id.facebook_checkbox)).performClick();
        Button post = activity.findViewById(R.id.contribute_button);
        post.performClick();
        settle();
        // A check-in post asks getFacebookAuthStatus once before submitSNS. When the submit fails
        // with 301 the screen stays open, the post button is enabled again and the edit error
        // alert shows.
        assertEquals(1, server.requests("getFacebookAuthStatus").size());
        assertEquals("facebook", server.requests("submitSNS").get(0).params.get("sns_linkage"));
        assertFalse(activity.isFinishing());
        assertTrue(post.isEnabled());
        assertEquals(app.getString(R.string.mymuji_contribute_edit_error),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
