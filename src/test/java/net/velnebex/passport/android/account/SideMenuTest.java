package net.velnebex.passport.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.fragment.hamburger.MyPageFragment;

import org.junit.Test;

public class SideMenuTest extends AccountTestCase {

    @Test
    public void sideMenuShowsTheAccountAndOpensMyPage() {
        MainActivity main = main();
        assertEquals("Alex", text(main, R.id.user_name_text_view));
        ModalActivity modal = menu(main, R.id.user_information_area);
        assertTrue(screen(modal) instanceof MyPageFragment);
    }
}
