/*
 * Drives the delivery list opened from the favourites tab, and its remove and quantity screens.
 * The server keeps the list under its "delivery" data. Tests seed TWO_ITEMS and read the stored
 * list back through delivery() after each registDeliveryList write. Injected errors with "times":
 * 1 refuse only the first write, so a test can check that the same press works when repeated.
 */
package net.velnebex.passport.android.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.fi.R;

import org.junit.Test;

/** The delivery list opened from the favourite products, and its two edit screens. */
public class DeliveryListTest extends FavoritesTestCase {

    /**
     * Two items with quantities 1 and 10, the lowest and highest values the quantity tests reach.
     */
    private static final String TWO_ITEMS = "[{\"jan\":\"4547315000028\",\"qty\":1,\"sequence_no\":1,\"add_date\":\"01/03/2025\"},"
            + "{\"jan\":\"4547315000011\",\"qty\":10,\"sequence_no\":2,\"add_date\":\"02/03/2025\"}]";

    private ModalActivity openDeliveryList() {
        MainActivity main = openMain(null);
        tap(main, R.id.action_favorite);
        tap(main, R.id.link_delivery_list);
        // The link starts a new activity, which is expected to be a ModalActivity.
        return (ModalActivity) startNext(main);
    }

    private static RecyclerView list(ModalActivity activity, int id) {
        return activity.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> delivery() {
        // Unchecked cast of the server's stored list. Numbers come back as Long, so quantities are
        // compared as 3L and similar.
        return (List<Map<String, Object>>) server.data("delivery");
    }

    @Test
    public void deliveryListShowsTheMemberBarcodeAndTheItems() {
        ModalActivity activity = openDeliveryList();
        assertEquals("Delivery list", text(activity, R.id.actionbar_main_title));
        // The member barcode number is shown in groups of four digits with a final single digit.
        assertEquals("2000 0000 0001 7", text(activity, R.id.delivery_list_barcode_number));
        assertEquals("Items: 1", text(activity, R.id.delivery_list_delivery_item_label));
        RecyclerView items = list(activity, R.id.delivery_list_item_recycler);
        assertEquals("Paper notebook", text(row(items, 0, 0), R.id.delivery_list_item_title));
        assertEquals("Quantity: 2", text(row(items, 0, 0), R.id.delivery_list_item_count_label));

        // The barcode is brightened for the scanner when tapped.
        assertTrue(brightness(activity) < 1f);
        tap(activity, R.id.delivery_list_barcode_area);
        // After the tap the window brightness is exactly 1.
        assertEquals(1f, brightness(activity), 0f);
    }

    @Test
    public void checkedItemsAreRemovedAfterConfirming() {
        server.setData("delivery", TWO_ITEMS);
        ModalActivity activity = openDeliveryList();
        tap(activity, R.id.delivery_list_delete_item);
        assertEquals("Remove items", text(activity, R.id.actionbar_main_title));
        View delete = activity.findViewById(R.id.delivery_list_delete_button);
        assertFalse(delete.isEnabled());

        RecyclerView items = list(activity, R.id.delivery_list_update_count_item_recycler);
        tap(row(items, 1, R.id.delivery_list_delete_check));
        assertTrue(delete.isEnabled());
        tap(delete);
        assertEquals("Remove the selected items from your delivery list?", dialogText(dialog()));
        confirm(dialog());

        // The list is read again before the rest of it is written back.
        assertEquals(2, server.requests("getDeliveryList").size());
        assertEquals(1, delivery().size());
        // Only the unchecked first row is left.
        assertEquals("4547315000028", delivery().get(0).get("jan"));
        assertEquals("The items were removed from your delivery list.", dialogText(dialog()));
        confirm(dialog());
        assertEquals("Delivery list", text(activity, R.id.actionbar_main_title));
        assertEquals("Items: 1", text(activity, R.id.delivery_list_delivery_item_label));
    }

    @Test
    public void removingEveryItemLeavesAnEmptyList() {
        server.setData("delivery", TWO_ITEMS);
        ModalActivity activity = openDeliveryList();
        tap(activity, R.id.delivery_list_delete_item);
        tap(activity, R.id.delivery_list_delete_item_all_select);
        // With every item selected, the select all control is disabled.
        assertFalse(activity.findViewById(R.id.delivery_list_delete_item_all_select).isEnabled());
        tap(activity, R.id.delivery_list_delete_button);
        confirm(dialog());

        // Removing everything sends an empty JSON array, not an omitted parameter.
        assertEquals("[]", server.requests("registDeliveryList").get(0).params.get("items"));
        assertTrue(delivery().isEmpty());
        confirm(dialog());
        assertEquals("Items: 0", text(activity, R.id.delivery_list_delivery_item_label));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.delivery_list_empty_message).getVisibility());
    }

    @Test
    public void changedQuantitiesAreSaved() {
        ModalActivity activity = openDeliveryList();
        tap(activity, R.id.delivery_list_edit_count);
        assertEquals("Change quantities", text(activity, R.id.actionbar_main_title));
        View save = activity.findViewById(R.id.delivery_list_update_button);
        assertFalse(save.isEnabled());

        RecyclerView items = list(activity, R.id.delivery_list_update_count_item_recycler);
        // Plus on the first row raises its quantity from 2 to 3. Save turns on only after a
        // change.
        tap(row(items, 0, R.id.item_plus_counter));
        assertEquals("3", text(row(items, 0, 0), R.id.item_count));
        assertTrue(save.isEnabled());
        tap(save);

        assertEquals(3L, delivery().get(0).get("qty"));
        assertEquals("The quantities were saved.", dialogText(dialog()));
        confirm(dialog());
        assertEquals("Delivery list", text(activity, R.id.actionbar_main_title));
        items = list(activity, R.id.delivery_list_item_recycler);
        assertEquals("Quantity: 3", text(row(items, 0, 0), R.id.delivery_list_item_count_label));
    }

    /**
     * The first write is refused with result 201, and the stored list stays unchanged. A second
     * press on the same screen sends again and succeeds, and the loading view is hidden
     * afterwards.
     */
    @Test
    public void aRefusedRemoveOrQuantitySaveIsSentAgainOnTheNextPress() {
        server.setData("delivery", TWO_ITEMS);
        server.setData("errors", "{\"registDeliveryList\": {\"resultCode\": 201, \"times\": 1}}");
        ModalActivity activity = openDeliveryList();
        tap(activity, R.id.delivery_list_delete_item);
        tap(row(list(activity, R.id.delivery_list_update_count_item_recycler), 1, R.id.delivery_list_delete_check));
        tap(activity, R.id.delivery_list_delete_button);
        confirm(dialog());
        assertEquals("Could not delete", shadowOf(dialog()).getTitle().toString());
        assertEquals(2, delivery().size());

        tap(activity, R.id.delivery_list_delete_button);
        confirm(dialog());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(1, delivery().size());
        assertEquals("4547315000028", delivery().get(0).get("jan"));
        confirm(dialog());

        // The quantity screen gets one refusal too. The first save leaves the stored quantity at
        // 1, and the second stores 2, which is 1 plus one tap.
        server.setData("errors", "{\"registDeliveryList\": {\"resultCode\": 201, \"times\": 1}}");
        tap(activity, R.id.delivery_list_edit_count);
        tap(row(list(activity, R.id.delivery_list_update_count_item_recycler), 0, R.id.item_plus_counter));
        tap(activity, R.id.delivery_list_update_button);
        assertEquals(1L, delivery().get(0).get("qty"));
        tap(activity, R.id.delivery_list_update_button);
        assertEquals(2L, delivery().get(0).get("qty"));
        assertEquals("The quantities were saved.", dialogText(dialog()));
    }

    @Test
    public void afterARefusedRemoveAnotherSelectionIsRemoved() {
        server.setData("delivery", TWO_ITEMS);
        server.setData("errors", "{\"registDeliveryList\": {\"resultCode\": 201, \"times\": 1}}");
        ModalActivity activity = openDeliveryList();
        tap(activity, R.id.delivery_list_delete_item);
        RecyclerView items = list(activity, R.id.delivery_list_update_count_item_recycler);
        tap(row(items, 1, R.id.delivery_list_delete_check));
        tap(activity, R.id.delivery_list_delete_button);
        confirm(dialog());
        assertEquals("Could not delete", shadowOf(dialog()).getTitle().toString());

        // The second item is kept after all, and the first is removed instead.
        tap(row(items, 1, R.id.delivery_list_delete_check));
        tap(row(items, 0, R.id.delivery_list_delete_check));
        tap(activity, R.id.delivery_list_delete_button);
        confirm(dialog());
        assertEquals(1, delivery().size());
        assertEquals("4547315000011", delivery().get(0).get("jan"));
    }

    @Test
    public void aPendingQuantitySaveCanNotBeSentTwice() {
        ModalActivity activity = openDeliveryList();
        tap(activity, R.id.delivery_list_edit_count);
        tap(row(list(activity, R.id.delivery_list_update_count_item_recycler), 0, R.id.item_plus_counter));
        View save = activity.findViewById(R.id.delivery_list_update_button);
        // performClick without settle() catches the screen before the request finishes. Loading is
        // already shown and save is disabled, so a second press cannot start another write.
        save.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        assertFalse(save.isEnabled());
        settle();
        // After settling, exactly one registDeliveryList request exists.
        assertEquals(1, server.requests("registDeliveryList").size());
        assertEquals("The quantities were saved.", dialogText(dialog()));
    }

    @Test
    public void quantitiesStopAtOneAndTen() {
        server.setData("delivery", TWO_ITEMS);
        ModalActivity activity = openDeliveryList();
        tap(activity, R.id.delivery_list_edit_count);
        RecyclerView items = list(activity, R.id.delivery_list_update_count_item_recycler);

        // Minus on quantity 1 and plus on quantity 10 leave both unchanged. The button pointing
        // past each bound is disabled, while the other button stays enabled.
        tap(row(items, 0, R.id.item_minus_counter));
        tap(row(items, 1, R.id.item_plus_counter));
        assertEquals("1", text(row(items, 0, 0), R.id.item_count));
        assertEquals("10", text(row(items, 1, 0), R.id.item_count));
        assertFalse(row(items, 0, R.id.item_minus_counter).isEnabled());
        assertTrue(row(items, 0, R.id.item_plus_counter).isEnabled());
        assertFalse(row(items, 1, R.id.item_plus_counter).isEnabled());
        assertTrue(row(items, 1, R.id.item_minus_counter).isEnabled());
        // Nothing changed, so there is nothing to save.
        assertFalse(activity.findViewById(R.id.delivery_list_update_button).isEnabled());
    }
}
