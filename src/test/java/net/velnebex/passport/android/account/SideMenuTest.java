/*
 * Checks the drawer on MainActivity. Its header and badges come from the cached account. Each
 * entry closes the drawer and starts a ModalActivity whose "fragmentClass" extra names the screen.
 * The news entry opens a WebViewActivity. Returning from my page's favourites button passes a
 * result back to the main screen, which selects the favourites tab.
 */
package net.velnebex.passport.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.other.CouponFragment;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.hamburger.AccountRecoveryFragment;
import net.velnebex.passport.android.view.fragment.hamburger.AppSettingsFragment;
import net.velnebex.passport.android.view.fragment.hamburger.MyPageFragment;
import net.velnebex.passport.android.view.fragment.hamburger.SupportFragment;
import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

import org.junit.Test;

public class SideMenuTest extends AccountTestCase {

    @Test
    public void sideMenuShowsTheCachedAccountAndTheBadges() {
        // The account is cached before the main screen starts, so the header reads it without a
        // request.
        cachedAccount();
        MainActivity main = main();
        openMenu(main);
        assertTrue(main.drawerLayout.isDrawerOpen(Gravity.LEFT));
        assertEquals("Alex", text(main, R.id.user_name_text_view));
        assertEquals("2", text(main, R.id.coupon_count));
        assertEquals(View.VISIBLE, main.findViewById(R.id.informationImageView).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.infomation_count).getVisibility());
    }

    @Test
    public void eachEntryOpensItsScreenAndTheDrawerCloses() {
        MainActivity main = main();
        // Pairs each entry's view id with the fragment class its modal must get.
        Object[][] entries = {
                {R.id.user_information_area, MyPageFragment.class},
                {R.id.coupon_area, CouponFragment.class},
                {R.id.shop_search_button, ShopSearchFragment.class},
                {R.id.app_settings_button, AppSettingsFragment.class},
                {R.id.restore_account_button, AccountRecoveryFragment.class},
                {R.id.support_button, SupportFragment.class}};
        for (Object[] entry : entries) {
            // The drawer is reopened on every pass because the previous click closed it.
            openMenu(main);
            assertTrue(main.drawerLayout.isDrawerOpen(Gravity.LEFT));
            main.findViewById((Integer) entry[0]).performClick();
            slide(main);
            assertFalse(main.drawerLayout.isDrawerOpen(Gravity.LEFT));
            // Each pass takes its own started intent, so the next pass reads only the intent its
            // click produced.
            Intent modal = shadowOf(main).getNextStartedActivity();
            assertEquals(ModalActivity.class.getName(), modal.getComponent().getClassName());
            assertEquals(entry[1], modal.getSerializableExtra("fragmentClass"));
        }
        openMenu(main);
        // The news entry is left out of the table because it starts WebViewActivity, not the
        // modal.
        main.findViewById(R.id.information_area).performClick();
        settle();
        Intent news = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), news.getComponent().getClassName());
    }

    @Test
    public void favouritesOnMyPageShowTheFavouritesTab() {
        MainActivity main = main();
        ModalActivity myPage = menu(main, R.id.user_information_area);
        assertTrue(screen(myPage) instanceof MyPageFragment);
        click(myPage, R.id.favorite_button);
        assertTrue(myPage.isFinishing());
        // The test passes my page's result to the main screen against my page's own intent, as the
        // platform would. The main screen then selects the favourites tab.
        shadowOf(main).receiveResult(myPage.getIntent(), resultCode(myPage), shadowOf(myPage).getResultIntent());
        settle();
        assertEquals(R.id.action_favorite, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());
    }
}
