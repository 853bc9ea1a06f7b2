/*
 * Drives the favourites tab of the main screen under Robolectric against the local backend stub,
 * checking its three paged lists of products, events and articles. Each test opens the main screen
 * through the shared base case and switches to the favourites tab. It then reads rows through row
 * and text, taps buttons and confirms dialogs. Finally it checks both the requests the server
 * recorded and the data it now holds. Data and error entries set with setData before or during a
 * test shape what the lists load, and the paging tests build 25 entries to span more than one page
 * of 20.
 */
package net.velnebex.passport.android.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import local.backend.BackendServer;
import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.fragment.favorite.FavoriteFragment;

import org.junit.Test;

/** The Favourites tab and its product, event and article lists. */
public class FavoritesTest extends FavoritesTestCase {

    /**
     * Opens the main screen with no target and taps the favourites item of the bottom navigation;
     * tap settles the looper, so the tab's first load has been answered before the caller reads
     * any list.
     */
    private MainActivity openFavourites() {
        MainActivity activity = openMain(null);
        tap(activity, R.id.action_favorite);
        return activity;
    }

    private static ViewPager pager(MainActivity activity) {
        return activity.findViewById(R.id.favorite_viewpager);
    }

    private static RecyclerView list(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    /** A view of the same page as the list (each page has its own empty text). */
    private static View besideList(RecyclerView list, int id) {
        // The list's grandparent is taken as the page root, so findViewById cannot return the
        // same-id empty text of a sibling page.
        return ((View) list.getParent().getParent()).findViewById(id);
    }

    @Test
    public void favouritesTabShowsTheThreeListsAndReopensTheLastOne() {
        MainActivity activity = openFavourites();
        assertTrue(shownTab(activity) instanceof FavoriteFragment);
        assertEquals("Favourites", text(activity, R.id.actionbar_main_title));
        // Page 0 of the pager is products, 1 events and 2 articles, as the later setCurrentItem
        // calls rely on.
        assertEquals("Products", pager(activity).getAdapter().getPageTitle(0));
        RecyclerView products = list(activity, R.id.favorite_product_card_recycler_view);
        assertEquals("Cotton shirt", text(row(products, 0, 0), R.id.favorite_card_title));
        assertEquals("Size: M", text(row(products, 0, 0), R.id.favorite_product_card_size));
        assertEquals("In stock", text(row(products, 0, 0), R.id.favorite_product_card_stock));
        // Row 1 is the second seeded favourite, whose stock text differs from the first.
        assertEquals("Not sold online", text(row(products, 1, 0), R.id.favorite_product_card_stock));

        // settle runs the pending main-looper work, so the articles page is created and its list
        // loaded before it is looked up.
        pager(activity).setCurrentItem(2);
        settle();
        RecyclerView articles = list(activity, R.id.favorite_article_card_recycler_view);
        assertEquals("New notebooks arrived", text(row(articles, 0, 0), R.id.favorite_card_title));
        assertEquals("Added 21/3/2025", text(row(articles, 0, 0), R.id.favorite_article_card_created));

        // Another tab and back: the articles page is shown again.
        tap(activity, R.id.action_membership_card);
        tap(activity, R.id.action_favorite);
        assertEquals(2, pager(activity).getCurrentItem());
        assertEquals(2, activity.pendingCount);
    }

    @Test
    public void productCardsDeleteAddToCartAddToTheDeliveryListAndOpenTheProduct() {
        MainActivity activity = openFavourites();
        RecyclerView products = list(activity, R.id.favorite_product_card_recycler_view);

        // Only the first product offers the cart.
        assertFalse(row(products, 1, R.id.favorite_product_add_button).isEnabled());
        tap(row(products, 0, R.id.favorite_product_add_button));
        // requests(name) lists the calls the server received in order, so get(0) is the single
        // cart call; it carries the product's jan and a quantity of one.
        BackendServer.Request cart = server.requests("addCart").get(0);
        assertEquals("4547315000011", cart.params.get("jan"));
        assertEquals("1", cart.params.get("qty"));
        assertEquals("The product was added to your cart.", dialogText(dialog()));

        // The delivery list gets the product after a confirmation, appended to what it held.
        tap(row(products, 0, R.id.add_delivery));
        assertEquals("Add this product to your delivery list?", dialogText(dialog()));
        confirm(dialog());
        // The delivery list ends with two entries, so it held one before the confirmation and the
        // new product sits at index 1.
        List<?> delivery = (List<?>) server.data("delivery");
        assertEquals(2, delivery.size());
        assertTrue(delivery.get(1).toString().contains("4547315000011"));
        assertEquals("The product was added to your delivery list.", dialogText(dialog()));

        // A tap on the card opens the product page.
        tap(row(products, 0, R.id.favorite_product_base_card));
        // openedPage drains the activities started so far and keeps the last web view intent, so
        // only the product page address counts.
        assertEquals(page("product-detail/4547315000011"), openedPage(activity));

        // Delete asks first, then removes the favourite on the server and from the list.
        tap(row(products, 0, R.id.favorite_product_delete_button));
        confirm(dialog());
        assertEquals("4547315000011", server.requests("deleteFavoriteProduct").get(0).params.get("jan"));
        // The server's favourites drop from two to one and the adapter agrees, so the row was
        // removed locally after the delete reply.
        assertEquals(1, ((List<?>) server.data("favoriteProducts")).size());
        assertEquals(1, products.getAdapter().getItemCount());
    }

    @Test
    public void afterDeletingTheFirstProductTheNextCardAddsItselfToTheDeliveryList() {
        MainActivity activity = openFavourites();
        RecyclerView products = list(activity, R.id.favorite_product_card_recycler_view);
        assertEquals("Not sold online", text(row(products, 1, 0), R.id.favorite_product_card_stock));
        // Deleting row 0 shifts the second favourite, checked above by its stock text, into
        // position 0.
        tap(row(products, 0, R.id.favorite_product_delete_button));
        confirm(dialog());
        assertEquals(1, products.getAdapter().getItemCount());

        // The card that moved up adds its own product.
        tap(row(products, 0, R.id.add_delivery));
        // The new delivery entry carries the second product's jan, so the card at position 0 used
        // the product it now shows, not the deleted one.
        confirm(dialog());
        List<?> delivery = (List<?>) server.data("delivery");
        assertEquals(2, delivery.size());
        assertTrue(delivery.get(1).toString().contains("4547315000035"));
    }

    @Test
    public void productListLoadsTheNextPageAtItsEnd() {
        // Builds 25 favourite products with jans 90000 to 900024 and empty add dates, five more
        // than the first page of 20.
        StringBuilder favourites = new StringBuilder("[");
        for (int i = 0; i < 25; i++) {
            favourites.append(i == 0 ? "" : ",").append("{\"jan\":\"9000").append(i)
                    .append("\",\"item_name\":\"Item ").append(i).append("\",\"add_date\":\"\"}");
        }
        server.setData("favoriteProducts", favourites.append("]").toString());
        MainActivity activity = openFavourites();
        RecyclerView products = list(activity, R.id.favorite_product_card_recycler_view);
        assertEquals(20, products.getAdapter().getItemCount());
        // Paging is one-based: the first request asks for start 1 and 20 items.
        assertEquals("1", server.requests("getFavoriteProductList").get(0).params.get("start"));
        assertEquals("20", server.requests("getFavoriteProductList").get(0).params.get("num"));

        // Scrolling far past the end reaches the last row and triggers the next page request; its
        // start of 21 follows the 20 rows held, and the five rows returned bring the count to 25.
        products.scrollBy(0, 1_000_000);
        settle();
        assertEquals("21", server.requests("getFavoriteProductList").get(1).params.get("start"));
        assertEquals(25, products.getAdapter().getItemCount());
        // The last page reached, scrolling asks no more.
        products.scrollBy(0, 1_000_000);
        settle();
        // The second page returned 5 rows, fewer than the 20 asked for, and no third request
        // follows.
        assertEquals(2, server.requests("getFavoriteProductList").size());
    }

    @Test
    public void refusedDeleteKeepsTheCardAndDeletingTheLastShowsTheEmptyText() {
        // Seeds one favourite and makes deleteFavoriteProduct answer with result code 201; times 1
        // limits the error to one call, so the second delete succeeds.
        server.setData("favoriteProducts", "[\"4547315000011\"]");
        server.setData("errors", "{\"deleteFavoriteProduct\": {\"resultCode\": 201, \"times\": 1}}");
        MainActivity activity = openFavourites();
        RecyclerView products = list(activity, R.id.favorite_product_card_recycler_view);

        tap(row(products, 0, R.id.favorite_product_delete_button));
        confirm(dialog());
        // The refused delete shows an error dialog and leaves both the card and the server's entry
        // in place.
        assertEquals("Could not delete", shadowOf(dialog()).getTitle().toString());
        assertEquals(1, products.getAdapter().getItemCount());
        assertEquals(1, ((List<?>) server.data("favoriteProducts")).size());

        tap(row(products, 0, R.id.favorite_product_delete_button));
        confirm(dialog());
        assertEquals(0, products.getAdapter().getItemCount());
        // With the list empty, the page's empty text becomes visible; text with id 0 reads the
        // view itself.
        View empty = besideList(products, R.id.favorite_no_item_text_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("You have no favourite products yet.", text(empty, 0));
    }

    @Test
    public void eventCardsRemoveTheFavouriteAndOpenTheEvent() {
        MainActivity activity = openFavourites();
        // Index 1 is the events page.
        pager(activity).setCurrentItem(1);
        settle();
        RecyclerView events = list(activity, R.id.favorite_event_card_recycler_view);
        assertEquals("Furniture workshop", text(row(events, 0, 0), R.id.favorite_card_title));

        tap(row(events, 0, R.id.favorite_card_base_event));
        assertEquals(page("events/E502"), openedPage(activity));

        tap(row(events, 0, R.id.favorite_button_event_article_delete));
        confirm(dialog());
        BackendServer.Request update = server.requests("updateFavoriteEvent").get(0);
        assertEquals("E502", update.params.get("event_id"));
        // Events are unfavourited through an update carrying the event id and flag 0 rather than
        // through a delete call.
        assertEquals("0", update.params.get("favorite_flag"));
        assertEquals(0, events.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, besideList(events, R.id.favorite_no_item_text_view).getVisibility());
    }

    @Test
    public void articleCardsReloadOnReturnDeleteAndOpenTheArticle() {
        MainActivity activity = openFavourites();
        pager(activity).setCurrentItem(2);
        settle();
        RecyclerView articles = list(activity, R.id.favorite_article_card_recycler_view);
        assertEquals(1, articles.getAdapter().getItemCount());

        // Favourited meanwhile elsewhere: the list shows it when the tab comes back.
        server.setData("favoriteArticles", "[\"N1002\", \"N1001\"]");
        // Switching tabs away and back makes the tab ask the server again, so the order set just
        // above is what the list now holds.
        tap(activity, R.id.action_membership_card);
        tap(activity, R.id.action_favorite);
        // The list is looked up again because returning to the tab may have built a new view.
        articles = list(activity, R.id.favorite_article_card_recycler_view);
        assertEquals(2, articles.getAdapter().getItemCount());

        tap(row(articles, 1, R.id.favorite_card_base_article));
        assertEquals(page("news/N1001"), openedPage(activity));

        // Row 1 holds N1001 per the seeded order, and its id goes out as newsid.
        tap(row(articles, 1, R.id.favorite_button_event_article_delete));
        confirm(dialog());
        assertEquals("N1001", server.requests("deleteFavoriteArticle").get(0).params.get("newsid"));
        assertEquals(1, articles.getAdapter().getItemCount());
        assertEquals(1, ((List<?>) server.data("favoriteArticles")).size());
    }

    @Test
    public void twoArticleDeletesConfirmedBeforeEitherReplyRemoveBoth() {
        server.setData("favoriteArticles", "[\"N1002\", \"N1001\"]");
        MainActivity activity = openFavourites();
        pager(activity).setCurrentItem(2);
        settle();
        RecyclerView articles = list(activity, R.id.favorite_article_card_recycler_view);

        // The main looper is paused: both confirmations run, and both requests go out, before
        // either reply is handled.
        row(articles, 0, R.id.favorite_button_event_article_delete).performClick();
        // Unlike confirm, this press does not settle, so the first delete's reply is still queued
        // when the second delete starts.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        row(articles, 1, R.id.favorite_button_event_article_delete).performClick();
        confirm(dialog());
        // Both requests reached the server, and once the queue has run, neither reply brings a row
        // back; the latest dialog is the success message.
        assertEquals(2, server.requests("deleteFavoriteArticle").size());
        assertEquals(0, articles.getAdapter().getItemCount());
        assertEquals("Removed from your favourites.", dialogText(dialog()));
    }

    @Test
    public void articleListIsShownAgainAfterAFailedNextPage() {
        // Builds 25 favourite articles with ids A0 to A24, so a second page exists beyond the
        // first 20.
        StringBuilder favourites = new StringBuilder("[");
        for (int i = 0; i < 25; i++) {
            favourites.append(i == 0 ? "" : ",").append("{\"newsid\":\"A").append(i)
                    .append("\",\"title\":\"Article ").append(i).append("\",\"add_date\":\"\"}");
        }
        server.setData("favoriteArticles", favourites.append("]").toString());
        MainActivity activity = openFavourites();
        pager(activity).setCurrentItem(2);
        settle();
        RecyclerView articles = list(activity, R.id.favorite_article_card_recycler_view);
        assertEquals(20, articles.getAdapter().getItemCount());

        // The error is set only now, so just the next page request fails with status 500, and
        // afterwards the list view is gone.
        server.setData("errors", "{\"getFavoriteArticle\": {\"status\": 500, \"times\": 1}}");
        articles.scrollBy(0, 1_000_000);
        settle();
        assertEquals(View.GONE, articles.getVisibility());

        // Back in the app, the first page is loaded again and shown.
        returnToMain();
        // returnToMain pauses, stops, restarts and resumes the activity, after which the list is
        // visible and starts at Article 0.
        assertEquals(View.VISIBLE, articles.getVisibility());
        assertEquals("Article 0", text(row(articles, 0, 0), R.id.favorite_card_title));
    }
}
