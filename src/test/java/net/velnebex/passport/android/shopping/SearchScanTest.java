/*
 * Tests product search on the Shopping tab and the barcode scanner it opens. Typed text fetches
 * suggestions whose rows open a product page or a category page, and submitted or cleared text is
 * checked against the suggestion request count. The scanner test asks for the camera, opens a
 * modal, and feeds preview frames drawn from a generated EAN-13 code. It then checks that the
 * product page replaces the scanner in the same modal. The camera helpers register fake devices
 * with Robolectric before the activity starts, and frame builds images sized from the opened
 * camera's preview.
 */
package net.velnebex.passport.android.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.search.product.ScanBarcodeFragment;
import net.velnebex.passport.android.fragment.web.MultipleChoiceProductWebFragment;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.search.SearchFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

/**
 * Product search and the barcode scanner it opens. Nothing in the app opens the
 * search screen, so the tests navigate the main screen to its destination as its host would.
 */
public class SearchScanTest extends ShoppingTestCase {

    private SearchFragment search(MainActivity activity) {
        // The Shopping tab is selected first so that the search destination is pushed onto that
        // tab's navigation stack.
        tab(activity, R.id.action_shopping);
        activity.navController.navigate(R.id.search_fragment);
        settle();
        return shown(activity);
    }

    private static void tap(RecyclerView list, int position) {
        // The click goes to the row's suggestion_button, not to the row view itself.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.suggestion_button).performClick();
    }

    /**
     * ModalActivity holds a base fragment in R.id.content, and that fragment holds the real screen
     * in its own R.id.content. Callers read it again after each step because the child is
     * replaced.
     */
    private static Fragment modalChild(Activity modal) {
        Fragment base = ((ModalActivity) modal).getSupportFragmentManager().findFragmentById(R.id.content);
        return base.getChildFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void typedTextShowsSuggestionsThatOpenTheirPages() {
        agreedMember();
        MainActivity activity = main();
        SearchFragment fragment = search(activity);

        // Passing false changes the text without submitting, which alone sends the suggestion
        // request.
        fragment.searchView.setQuery("shirt", false);
        settle();
        assertEquals("shirt", server.requests("getSearchSuggest").get(0).params.get("keyword"));
        // The category suggestion is listed first and the item second, so position 1 is the item
        // and position 0 the category.
        assertEquals(Arrays.asList("Clothing > Shirts", "Cotton shirt M"), texts(fragment.suggestRecycler));

        // an item opens its product page, a category its search page in the tab's web view
        tap(fragment.suggestRecycler, 1);
        // An item opens a separate WebViewActivity carrying the product fragment class and the
        // item's JAN.
        Intent item = nextStarted(activity);
        assertEquals(WebViewActivity.class.getName(), item.getComponent().getClassName());
        assertEquals(MultipleChoiceProductWebFragment.class, item.getSerializableExtra("fragmentClass"));
        assertEquals("4547315000011", item.getStringExtra("jan_code"));
        tap(fragment.suggestRecycler, 0);
        // The category stays inside MainActivity: the destination's arguments hold the search URL.
        settle();
        assertEquals(base() + "fi/fi/search/category/C10/", activity.navController.getCurrentBackStackEntry()
                .getArguments().getString("web_view_url"));
    }

    @Test
    public void emptyOrSubmittedTextAsksForNothing() {
        agreedMember();
        SearchFragment fragment = search(main());

        // Submitting also changes the text, so one suggestion row is shown for "oak".
        fragment.searchView.setQuery("oak", true);
        settle();
        assertEquals(1, fragment.suggestRecycler.getAdapter().getItemCount());
        fragment.searchView.setQuery("", false);
        settle();
        // Clearing the text drops the adapter rather than emptying it.
        assertNull(fragment.suggestRecycler.getAdapter());
        fragment.searchView.setQuery("oak", false);
        settle();
        assertNull(fragment.suggestRecycler.getAdapter());
        // A single request in total shows that typing "oak" again after clearing sent nothing.
        assertEquals(1, server.requests("getSearchSuggest").size());
    }

    private static void camera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Registers the camera with Robolectric's fake camera list under this id.
        ShadowCamera.addCameraInfo(id, info);
    }

    /** A preview frame (its luminance plane) showing the EAN-13 code in the middle, or nothing. */
    private static byte[] frame(Camera.Size size, String code) throws Exception {
        // The buffer is sized like an NV21 frame, with a full-size luminance plane followed by
        // half as many chroma bytes; only the luminance part is drawn on. It is filled with 0xFF,
        // so the image is white.
        byte[] y = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(y, (byte) 0xFF);
        if (code != null) {
            // Given twelve digits, the EAN-13 encoder adds the check digit, which is why the
            // scanned JAN asserted later has thirteen.
            BitMatrix bars = new MultiFormatWriter().encode(code, BarcodeFormat.EAN_13, size.width * 3 / 4, 60);
            // For a 640 by 480 preview and a 480 by 60 matrix, left is 80 and top is 210, so pixel
            // (row, col) lands at index (210 + row) * 640 + 80 + col.
            int left = (size.width - bars.getWidth()) / 2;
            int top = (size.height - bars.getHeight()) / 2;
            for (int row = 0; row < bars.getHeight(); row++) {
                for (int col = 0; col < bars.getWidth(); col++) {
                    if (bars.get(col, row)) {
                        // Set bars become black luminance pixels; the rest of the frame stays
                        // white.
                        y[(top + row) * size.width + left + col] = 0;
                    }
                }
            }
        }
        return y;
    }

    @Test
    public void scanButtonAsksForTheCameraAndAScannedJanOpensItsProductPage() throws Exception {
        agreedMember();
        // The front camera takes id 0 and the back camera id 1, so the later check on id 1 shows
        // the scanner picked the back camera rather than the first.
        camera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        camera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        // The camera feature is declared on the fake package manager before the activity starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        MainActivity activity = main();
        SearchFragment fragment = search(activity);

        fragment.scanBarcodeButton.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Exactly one permission, the camera, is requested.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Only once the grant is delivered does the scanner modal start.
        Activity modal = openNext(activity);
        ScanBarcodeFragment scanner = (ScanBarcodeFragment) modalChild(modal);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // the device makes the preview surface, then hands over frames
        scanner.scanView.surfaceCreated(scanner.scanView.getHolder());
        settle();
        // The camera field is filled only after surfaceCreated, so it is read after that call.
        Camera camera = scanner.scanView.camera;
        // Frames use the preview size of the opened camera so their layout matches what the
        // scanner decodes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(size, null));
        settle();
        // A blank frame leaves the scanner in place.
        assertTrue(modalChild(modal) instanceof ScanBarcodeFragment);
        shadowOf(camera).invokePreviewCallback(frame(size, "454731500001"));
        settle();

        // Decoding a code replaces the scanner with the product page inside the same modal.
        MultipleChoiceProductWebFragment product = (MultipleChoiceProductWebFragment) modalChild(modal);
        assertEquals("4547315000012", product.getArguments().getString("jan_code"));
        // The product page asks for an auto-login URL that redirects to the product detail for the
        // scanned JAN.
        assertEquals(base() + "fi/fi/product-detail/4547315000012",
                server.requests("getAutoLoginUrl").get(0).params.get("redirectUrl"));
    }

    @Test
    public void scannerClosesWithoutABackCamera() {
        agreedMember();
        camera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Activity modal = start(ModalActivity.class,
                new Intent(app, ModalActivity.class).putExtra("fragmentClass", ScanBarcodeFragment.class));
        // With only a front camera registered, the scanner modal finishes at once.
        assertTrue(modal.isFinishing());
    }
}
