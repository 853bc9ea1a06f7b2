/*
 * Checks the membership card tab of the main screen, the coupon list opened from it or from the
 * main screen's coupon area, and the action bar's right button. Tests open the main screen through
 * the shared base case and read the card fragment's fields directly. They drive the mile chart's
 * renderer by hand with a do-nothing GL and follow started activities through startNext and
 * openedPage. Server error entries set before or between steps decide whether a cached account
 * fills the card, when a retry dialog appears and when the coupon list shows its empty state.
 */
package net.velnebex.passport.android.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.fragment.membershipcard.MembershipCardFragment;
import net.velnebex.passport.android.view.fragment.webview.OtherListWebViewFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The membership card tab, its coupons and its help button. */
public class MembershipCardTest extends FavoritesTestCase {

    private MainActivity openCard() {
        MainActivity activity = openMain(null);
        tap(activity, R.id.action_membership_card);
        return activity;
    }

    /** Plays the GL thread: draws frames of the mile chart until it is full, then lets the counter follow. */
    private void drawChart(MembershipCardFragment card) {
        // A dynamic proxy implements GL10 with every call returning null, so the renderer's GL
        // calls do nothing and only its own values advance.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> null);
        // The surface is sized once, to 400 by 400, before any frame is drawn.
        card.pieChartData.onSurfaceChanged(gl, 400, 400);
        // Frames are drawn until mileValue reaches maxValue, capped at 2000 so a chart that never
        // fills cannot loop forever.
        for (int i = 0; i < 2000 && card.pieChartData.mileValue < card.pieChartData.maxValue; i++) {
            card.pieChartData.onDrawFrame(gl);
        }
        settle();
    }

    private static DialogFragment dialogFragment(MainActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void cardShowsTheGroupedBarcodeAndTheMilesAtFullBrightness() {
        MainActivity activity = openCard();
        MembershipCardFragment card = (MembershipCardFragment) shownTab(activity);
        assertEquals("Membership card", text(activity, R.id.actionbar_main_title));
        // The barcode number is shown split into groups of four digits.
        assertEquals("2000 0000 0001 7", text(activity, R.id.membership_card_barcode_number));
        assertNotNull(((ImageView) activity.findViewById(R.id.membership_card_barcode_image)).getDrawable());
        // A brightness of 1 is the window at full brightness while the card is shown.
        assertEquals(1f, brightness(activity), 0f);
        // maxValue matches the member's 1200 miles, the target drawChart draws up to.
        assertEquals(1200, card.pieChartData.maxValue);

        drawChart(card);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inner_content_area).getVisibility());
        // Once the chart has filled, the counter shows the full count with a thousands separator.
        assertEquals("1,200", text(activity, R.id.muji_mile));
        // The member has gifts, so the coupon button shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.membership_card_coupon_button).getVisibility());
    }

    @Test
    public void cachedAccountFillsTheCardWhenTheServerFails() {
        MainActivity activity = openCard();
        // The error is set after the first successful load, so an account is already cached when
        // the tab is reopened and the request fails.
        server.setData("errors", "{\"getAccountInfo\": {\"status\": 500, \"body\": \"down\"}}");
        tap(activity, R.id.action_favorite);
        tap(activity, R.id.action_membership_card);
        MembershipCardFragment card = (MembershipCardFragment) shownTab(activity);
        assertEquals(1200, card.account.totalMile);
        assertEquals("2000 0000 0001 7", text(activity, R.id.membership_card_barcode_number));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutACachedAccountTheNetworkDialogRetries() {
        // Set before the first open, so no account is ever cached.
        server.setData("errors", "{\"getAccountInfo\": {\"status\": 500, \"body\": \"down\"}}");
        MainActivity activity = openCard();
        MembershipCardFragment card = (MembershipCardFragment) shownTab(activity);
        assertNull(card.account);
        assertEquals("Network error", shadowOf(dialog()).getTitle().toString());

        server.setData("errors", "{}");
        // Counting the requests before the retry lets the test see exactly one more sent from the
        // dialog's positive button.
        int asked = server.requests("getAccountInfo").size();
        confirm(dialog());
        assertEquals(asked + 1, server.requests("getAccountInfo").size());
        assertEquals(1200, card.account.totalMile);
        assertEquals("2000 0000 0001 7", text(activity, R.id.membership_card_barcode_number));
    }

    @Test
    public void couponButtonOpensTheCouponsWithBarcodeImagesAndDetailLinks() {
        MainActivity main = openCard();
        tap(main, R.id.membership_card_coupon_button);
        ModalActivity activity = (ModalActivity) startNext(main);
        assertEquals("Coupons", text(activity, R.id.actionbar_main_title));
        // Coupons are requested with gift type 2.
        assertEquals("2", server.requests("getGiftList").get(0).params.get("giftType"));
        RecyclerView coupons = activity.findViewById(R.id.coupon_recycler);
        // Row 0 is the count header, row 1 the barcode and the coupons start at row 2.
        assertEquals("Coupons: 2", text(row(coupons, 0, 0), R.id.coupon_count));
        assertEquals("2000 0000 0001 7", text(row(coupons, 1, 0), R.id.barcode_number));
        // The coupon image arrives later, so the test waits for its drawable; by then the loading
        // view is gone.
        waitFor(() -> ((ImageView) row(coupons, 2, R.id.coupon_image)).getDrawable() != null);
        assertEquals(View.GONE, row(coupons, 2, R.id.coupon_image_loading).getVisibility());

        tap(row(coupons, 1, R.id.coupon_barcode_area));
        // Tapping the barcode area puts the coupon window at full brightness.
        assertEquals(1f, brightness(activity), 0f);

        tap(row(coupons, 2, R.id.coupon_card_base));
        assertEquals(page("gifts/G1"), openedPage(activity));
    }

    @Test
    public void aCouponWithoutADetailPageOpensNothingFurtherDownTheList() {
        StringBuilder gifts = new StringBuilder("[");
        for (int i = 1; i <= 12; i++) {
            // Builds 12 active gifts, G1 to G12, where every gift but G12 gets a detail page
            // address and G12 an empty one.
            gifts.append(i > 1 ? "," : "").append("{\"giftId\":\"G").append(i).append("\",\"giftName\":\"Gift ").append(i)
                    .append("\",\"giftType\":\"2\",\"activeFlag\":\"1\",\"giftDetailUrl\":\"")
                    .append(i < 12 ? page("gifts/G" + i) : "").append("\"}");
        }
        server.setData("gifts", gifts.append("]").toString());
        MainActivity main = openMain(null);
        tap(main, R.id.coupon_area);
        ModalActivity activity = (ModalActivity) startNext(main);
        RecyclerView coupons = activity.findViewById(R.id.coupon_recycler);
        assertEquals("Coupons: 12", text(row(coupons, 0, 0), R.id.coupon_count));

        // Scrolled down, the last card reuses a card that scrolled out at the top.
        coupons.scrollBy(0, 1_000_000);
        settle();
        // After the header and barcode rows, G1 to G12 fill positions 2 to 13, so G12 is at 13.
        View last = row(coupons, 13, R.id.coupon_card_base);
        // Drains the activities already started, so any start found after the tap can only come
        // from it.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // what the screen started before the tap
        }
        tap(last);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedCouponLoadShowsTheEmptyMessageAndRetriesFromTheDialog() {
        // With no gifts and a failing gift list, the header still reads 0 and row 2 holds the
        // no-coupon message.
        server.setData("gifts", "[]");
        server.setData("errors", "{\"getGiftList\": {\"status\": 500, \"body\": \"down\"}}");
        MainActivity main = openMain(null);
        tap(main, R.id.coupon_area);
        ModalActivity activity = (ModalActivity) startNext(main);
        RecyclerView coupons = activity.findViewById(R.id.coupon_recycler);
        assertEquals("Coupons: 0", text(row(coupons, 0, 0), R.id.coupon_count));
        assertEquals(View.VISIBLE, row(coupons, 2, R.id.no_coupon_message_area).getVisibility());

        server.setData("errors", "{}");
        // The retry's reply holds one gift with neither a detail address nor an image.
        server.setData("gifts", "[{\"giftId\":\"G9\",\"giftName\":\"Late gift\",\"giftType\":\"2\",\"activeFlag\":\"1\"}]");
        assertEquals("Network error", shadowOf(dialog()).getTitle().toString());
        confirm(dialog());
        coupons = activity.findViewById(R.id.coupon_recycler);
        assertEquals("Coupons: 1", text(row(coupons, 0, 0), R.id.coupon_count));
        // With no image field in the gift, row 2 shows the no-image label.
        assertEquals(View.VISIBLE, row(coupons, 2, R.id.no_coupon_image_label).getVisibility());
    }

    @Test
    public void helpButtonOpensTheHelpPage() {
        MainActivity activity = openCard();
        tap(activity, R.id.actionbar_right_button);
        assertTrue(shownTab(activity) instanceof OtherListWebViewFragment);
        WebView web = activity.findViewById(R.id.webView);
        // The help address is the corporate domain followed by fi/help-contact/, without the
        // fi/fi/ that page() adds.
        assertEquals(app.getString(R.string.url_corporate_domain) + "fi/help-contact/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void updateFlagShowsTheUpdatePromptInsteadOfHelp() {
        agreedMember();
        // With isInitialized set before opening, the main screen starts on the card tab and shows
        // the dialog fragment tagged VersionUpDialogFragment, which is dismissed first.
        MujiApplication.instance.isInitialized = true;
        MainActivity activity = openMain(null);
        assertTrue(shownTab(activity) instanceof MembershipCardFragment);
        dialogFragment(activity, "VersionUpDialogFragment").dismiss();
        settle();

        // The right button then shows that dialog fragment again instead of the help page, and the
        // card stays the shown tab.
        tap(activity, R.id.actionbar_right_button);
        assertNotNull(dialogFragment(activity, "VersionUpDialogFragment"));
        assertTrue(shownTab(activity) instanceof MembershipCardFragment);
    }
}
