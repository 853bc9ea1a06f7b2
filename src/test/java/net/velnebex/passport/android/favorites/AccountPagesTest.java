package net.velnebex.passport.android.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.fi.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The account history pages and the notifications page, from each place that opens them. */
public class AccountPagesTest extends FavoritesTestCase {

    @Test
    public void historyPagesOpenFromThePushTargetsAndMyPage() {
        // The card's targets (miles, shopping points) and the side menu's (purchases, orders).
        String[][] targets = {
                {"1-3", page("mileage-history/")},
                {"1-4", page("shopping-point-history/")},
                {"6-1", page("purchase-history/")},
                {"6-2", page("order-history/")},
        };
        for (String[] target : targets) {
            assertEquals(target[0], target[1], openedPage(openMain(target[0])));
        }

        // My page, from the side menu's account header: the mileage history inside the page.
        MainActivity main = openMain(null);
        tap(main, R.id.user_information_area);
        Activity myPage = startNext(main);
        tap(myPage, R.id.mileage_history_button);
        assertEquals(page("mileage-history/"), loaded(myPage));
    }

    @Test
    public void notificationsPageOpensFromTheSideMenuTheBalloonAndItsPush() {
        MainActivity main = openMain(null);
        // The member has unread important news: the balloon shows it.
        View balloon = main.findViewById(R.id.important_news_balloon);
        assertEquals(View.VISIBLE, balloon.getVisibility());

        tap(balloon);
        assertEquals(page("notification/"), openedPage(main));
        // Back on the main screen the side menu marks the news too.
        returnToMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.informationImageView).getVisibility());
        tap(main, R.id.information_area);
        assertEquals(page("notification/"), openedPage(main));

        tap(main, R.id.important_news_balloon_close_button);
        assertEquals(View.GONE, balloon.getVisibility());
        assertNull(shadowOf(main).getNextStartedActivity());

        assertEquals(page("notification/"), openedPage(openMain("1-1")));
    }

    @Test
    public void noUnreadNewsShowsNeitherBalloonNorMark() throws Exception {
        JSONArray members = new JSONObject(backendData()).getJSONArray("members");
        members.getJSONObject(0).put("unread_important_news", 0);
        server.setData("members", members.toString());
        MainActivity main = openMain(null);
        returnToMain();
        assertEquals(View.GONE, main.findViewById(R.id.important_news_balloon).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.informationImageView).getVisibility());
    }
}
