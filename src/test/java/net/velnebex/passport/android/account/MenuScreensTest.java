/*
 * Opens each side menu screen in a ModalActivity and checks what it shows and where its buttons
 * lead. A web page shown inside the modal is checked through its fragment's "web_view_url"
 * argument. A page opened in WebViewActivity is checked through the started intent. Every expected
 * address is the url_corporate_domain string plus a path, so changing that resource changes every
 * expected value. Rotation is tested by recreating the activity through its controller. The terms
 * links are tested by feeding touch events to the text view's movement method.
 */
package net.velnebex.passport.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.other.AgreementFragment;
import net.velnebex.passport.android.fragment.other.HemmingSettingListFragment;
import net.velnebex.passport.android.fragment.other.RestoreIDFragment;
import net.velnebex.passport.android.fragment.other.VersionFragment;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.hamburger.FollowListFragment;
import net.velnebex.passport.android.view.fragment.hamburger.RecoverySettingsFragment;
import net.velnebex.passport.android.view.fragment.hamburger.ReviewListFragment;
import net.velnebex.passport.android.view.fragment.hamburger.SupportFragment;
import net.velnebex.passport.android.view.fragment.webview.OtherListWebViewFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

public class MenuScreensTest extends AccountTestCase {

    /**
     * Base of every expected address in this file. Each one is this string joined directly to a
     * relative path.
     */
    private String site() {
        return app.getString(R.string.url_corporate_domain);
    }

    @Test
    public void myPageShowsTheAccountAndOpensTheLoginPageForAnAccountWithEmail() {
        ModalActivity modal = menu(main(), R.id.user_information_area);
        assertEquals("Alex", text(modal, R.id.user_name));
        // The seeded member has an email address, so this button opens the login page in a web
        // view fragment.
        click(modal, R.id.user_setting_button);
        assertTrue(screen(modal) instanceof OtherListWebViewFragment);
        assertEquals(site() + "fi/fi/login/", screen(modal).getArguments().getString("web_view_url"));
        // Back, then settle(), returns to the previous screen before the next click. Otherwise
        // findViewById would search the web view screen for the button.
        modal.onBackPressed();
        settle();
        click(modal, R.id.mileage_history_button);
        assertEquals(site() + "fi/fi/mileage-history/", screen(modal).getArguments().getString("web_view_url"));
    }

    @Test
    public void accountRecoveryOpensTheSettingsAndTheRestoreHub() {
        ModalActivity modal = menu(main(), R.id.restore_account_button);
        click(modal, R.id.account_recovery_settings_button);
        assertTrue(screen(modal) instanceof RecoverySettingsFragment);
        modal.onBackPressed();
        settle();
        click(modal, R.id.restore_account_button);
        assertTrue(screen(modal) instanceof RestoreIDFragment);
    }

    @Test
    public void supportShowsTheVersionAndOpensTheHowToAndHelpPages() {
        ModalActivity modal = menu(main(), R.id.support_button);
        click(modal, R.id.support_version_information);
        assertTrue(screen(modal) instanceof VersionFragment);
        // The version text is built from the app's version name.
        assertEquals("Version 1.0.0", text(modal, R.id.app_version));
        modal.onBackPressed();
        settle();
        click(modal, R.id.support_how_to_use);
        assertEquals(site() + "fi/support-tutorial/", screen(modal).getArguments().getString("web_view_url"));
        modal.onBackPressed();
        settle();
        click(modal, R.id.support_question_help);
        assertEquals(site() + "fi/support-help/", screen(modal).getArguments().getString("web_view_url"));
    }

    @Test
    public void aRotatedModalKeepsItsScreenAndBackStillReturnsToTheMenu() {
        agreedMember();
        // Starts the modal on SupportFragment directly, so the back stack has one screen under the
        // version screen.
        ActivityController<ModalActivity> controller = Robolectric.buildActivity(ModalActivity.class,
                new Intent(app, ModalActivity.class).putExtra("fragmentClass", SupportFragment.class)).setup();
        settle();
        click(controller.get(), R.id.support_version_information);
        assertTrue(screen(controller.get()) instanceof VersionFragment);
        // recreate() destroys the activity and builds a new one, as a configuration change does.
        // controller.get() is called again afterwards because any reference taken before now
        // points at the destroyed instance.
        controller.recreate();
        settle();
        ModalActivity modal = controller.get();
        assertTrue(screen(modal) instanceof VersionFragment);
        // Back must pop to SupportFragment and not finish the activity. This shows the back stack
        // survived the rebuild.
        modal.onBackPressed();
        settle();
        assertTrue(screen(modal) instanceof SupportFragment);
        assertFalse(modal.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void termsShowTheTextsAndALinkOpensItsPage() {
        ModalActivity modal = menu(main(), R.id.support_button);
        click(modal, R.id.support_terms_of_service);
        assertTrue(screen(modal) instanceof AgreementFragment);
        assertEquals("Terms of Use of the Passport App", text(modal, R.id.terms_of_service_title).trim());
        TextView terms = modal.findViewById(R.id.terms_of_service);
        // Collects every URLSpan over the whole text. Exactly two links are expected, and the
        // first is the privacy policy.
        URLSpan[] links = ((Spannable) terms.getText()).getSpans(0, terms.length(), URLSpan.class);
        assertEquals(2, links.length);
        assertEquals(site() + "fi/fi/privacy-policy/", links[0].getURL());

        // Tapping goes through the movement method, not performClick. Only the movement method
        // finds the span under the touch point and runs its click.
        tap(terms, (Spannable) terms.getText(), links[0]);
        Intent page = shadowOf(modal).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The activity takes its address in the upper case "WEB_VIEW_URL" extra, unlike the
        // fragment argument "web_view_url".
        assertEquals(site() + "fi/fi/privacy-policy/", page.getStringExtra("WEB_VIEW_URL"));
    }

    /**
     * Taps the middle of a span. The span's middle character offset is turned into view
     * coordinates, and a down and an up event are sent at that point. getMovementMethod() must not
     * be null, or this throws.
     */
    private static void tap(TextView view, Spannable text, Object span) {
        // Integer midpoint. A span from 10 to 21 gives offset 15.
        int offset = (text.getSpanStart(span) + text.getSpanEnd(span)) / 2;
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        // The layout measures from the text's own origin, so the view's left and top padding are
        // added to land on the view.
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
        // The vertical middle of the line holding the offset, computed in float.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        // Both events share one timestamp and no meta state. A down followed by an up at the same
        // point reads as a click on the span.
        view.getMovementMethod().onTouchEvent(view, text, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getMovementMethod().onTouchEvent(view, text, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void reviewMenuShowsTheCountsAndOpensItsPages() {
        ModalActivity modal = modal(ReviewListFragment.class, null);
        // The counts come from the getUserReviewCount answer, whose request carries country "JPN".
        assertEquals("3", text(modal, R.id.review_comment_count));
        assertEquals("1", text(modal, R.id.recommend_count));
        assertEquals("JPN", last("getUserReviewCount").get("country"));
        click(modal, R.id.clipped_review_button);
        // The clipped page opens in WebViewActivity, so its address is read from the started
        // intent.
        assertEquals(site() + "fi/fi/clipped-review/",
                WebViewActivityUrl(shadowOf(modal).getNextStartedActivity()));
    }

    @Test
    public void followListOpensTheFollowedShopsPage() {
        ModalActivity modal = modal(FollowListFragment.class, null);
        click(modal, R.id.follow_list_shop_button);
        assertEquals(site() + "fi/fi/following-shop/",
                WebViewActivityUrl(shadowOf(modal).getNextStartedActivity()));
    }

    @Test
    public void alterationRecordsListTheServersRows() {
        ModalActivity modal = modal(HemmingSettingListFragment.class, null);
        ListView list = modal.findViewById(R.id.hemming_setting_list_list_view);
        // The server data holds one alteration record, and the test builds row 0 through the
        // adapter to read it.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("2025/03/05", ((TextView) row.findViewById(R.id.hemming_setting_list_item_date)).getText().toString());
        assertEquals("Right: 72", ((TextView) row.findViewById(R.id.hemming_setting_list_item_measurement_right)).getText().toString());
        // The gray background is asserted visible here.
        assertEquals(View.VISIBLE, modal.findViewById(R.id.hemming_setting_list_gray_background).getVisibility());
    }

    /**
     * Asserts the intent targets WebViewActivity. It then returns the first String extra that
     * starts with "http", whatever its key. If several extras qualify, Bundle key order decides
     * which one is returned. If none qualifies it returns null, and the caller's assertEquals
     * fails. An intent with no extras throws NullPointerException at getExtras().
     */
    private static String WebViewActivityUrl(Intent intent) {
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        for (String key : intent.getExtras().keySet()) {
            Object value = intent.getExtras().get(key);
            if (value instanceof String && ((String) value).startsWith("http")) {
                return (String) value;
            }
        }
        return null;
    }
}
