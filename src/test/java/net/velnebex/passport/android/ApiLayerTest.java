/*
 * Runs the app's request classes against the test server from BackendTestCase and checks what
 * reaches the callbacks and what the server received. Each test sets up data or errors on the
 * server, starts a request, and blocks in waitFor until a callback fires, because answers arrive
 * asynchronously. The server records each request, so tests can check the sent parameters and
 * count image fetches.
 */
package net.velnebex.passport.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.ImageView;

import app.api.AccountApi;
import app.api.FavoriteStoreApi;
import app.api.GiftListRequest;
import app.api.PagedLoader;
import app.api.ResponseCallback;
import app.image.ImageLoader;
import app.model.Gift;
import app.net.api.AuthParams;
import net.velnebex.passport.android.fi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The app's API layer against the replacement backend. */
public class ApiLayerTest extends BackendTestCase {

    /** What a ResponseCallback heard, and on which thread. */
    static class Heard implements ResponseCallback {
        /**
         * Events in arrival order, as short strings, so a whole run can be compared with one
         * assertEquals.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Thread of the latest event, kept for checks on where callbacks run.
         */
        Thread thread;

        @Override public void onSuccess(JSONObject json) { record("success"); }
        @Override public void onError(int code) { record("code " + code); }
        @Override public void onFailure(String message) { record("failure " + message); }

        private void record(String event) {
            events.add(event);
            thread = Thread.currentThread();
        }
    }

    @Test
    public void requestCarriesAuthParamsAndHandsTheParsedModelToTheMainThread() {
        agreedMember();
        List<Gift> loaded = new ArrayList<>();
        // A one-element array lets the anonymous callback write it; the test waits until it is
        // non-null.
        Thread[] thread = new Thread[1];
        GiftListRequest request = new GiftListRequest(app);
        request.callback = new GiftListRequest.GiftListCallback() {
            @Override public void onError(int error) { }
            @Override public void onFailure(String message) { }
            @Override public void onGiftsLoaded(List<Gift> gifts, int count) {
                loaded.addAll(gifts);
                thread[0] = Thread.currentThread();
            }
        };
        request.load(false);
        waitFor(() -> thread[0] != null);

        // The callback must arrive on the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), thread[0]);
        assertFalse(loaded.isEmpty());
        assertNotNull(loaded.get(0).giftName);
        Map<String, String> params = server.requests("getGiftList").get(0).params;
        assertEquals(MEMBER, params.get("barcodeNo"));
        // The expected key is recomputed from the member salt and the timestamp the request
        // actually sent, so the check does not depend on the clock.
        assertEquals(AuthParams.computeAuthKey(MEMBER_SALT, Long.parseLong(params.get("app_timestamp"))),
                params.get("app_auth_key"));
        assertEquals("2", params.get("giftType"));
        assertEquals("1", params.get("api_ver"));
    }

    @Test
    public void httpErrorsAndBodiesThatAreNotJsonReachOnFailure() {
        agreedMember();
        String networkError = app.getString(R.string.network_error);
        // Two failure shapes, a 500 status and an HTML body that is not JSON, must both end in a
        // single onFailure that carries the network_error text.
        for (String error : new String[] {"{\"status\": 500}", "{\"body\": \"<html>down</html>\"}"}) {
            // Each pass replaces the errors setting, so the second case does not keep the first.
            server.setData("errors", "{\"getAccountInfo\": " + error + "}");
            Heard heard = new Heard();
            new AccountApi(app).loadAccount(heard, false);
            waitFor(() -> !heard.events.isEmpty());
            // Exactly one event is expected, so onError or a second callback next to onFailure
            // would fail the test.
            assertEquals(List.of("failure " + networkError), heard.events);
        }
    }

    @Test
    public void nonZeroResultCodeReachesTheErrorCodeCallback() {
        agreedMember();
        // Given as a bare number, not a status object, and expected to arrive as onError(201), not
        // onFailure.
        server.setData("errors", "{\"getAccountInfo\": 201}");
        Heard heard = new Heard();
        new AccountApi(app).loadAccount(heard, false);
        waitFor(() -> !heard.events.isEmpty());
        assertEquals(List.of("code 201"), heard.events);
    }

    @Test
    public void pagedLoaderLoadsTheNextPage() {
        agreedMember();
        StringBuilder shops = new StringBuilder("[");
        // 13 shops make a first page of 10 and a second of 3, which the asserts below depend on.
        for (int i = 0; i < 13; i++) {
            shops.append(i == 0 ? "" : ",").append("{\"shop_cd\": \"").append(100001 + i)
                    .append("\", \"shop_name\": \"Shop ").append(i).append("\"}");
        }
        server.setData("shops", shops + "]");
        // The same 13 shops serve as both the shop list and the favorites list.
        server.setData("favoriteShops", shops + "]");
        FavoriteStoreApi loader = new FavoriteStoreApi(app);
        int[] pages = new int[1];
        loader.listener = new PagedLoader.LoadListener() {
            @Override public void onSuccess(JSONObject json) { pages[0]++; }
            @Override public void onError(int errorCode) { }
            @Override public void onFail(PagedLoader<?> l) { }
        };
        loader.fetchPage();
        waitFor(() -> pages[0] == 1);
        assertEquals(10, loader.items.size());
        // After one page 10 of 13 are loaded, so hasMore must be true.
        assertTrue(loader.hasMore);

        loader.fetchPage();
        waitFor(() -> pages[0] == 2);
        assertEquals(13, loader.items.size());
        assertFalse(loader.hasMore);
        // The second request must start at 11, one past the 10 already loaded, so start counts
        // from 1.
        assertEquals("11", server.requests("getFavoriteStoreList").get(1).params.get("start"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageLoaderLoadsABitmapAndServesItAgainFromItsCache() {
        // The image is served by the test server, whose request log is counted below.
        String url = server.baseUrl() + "img/shop/front.png";
        ImageView first = new ImageView(app);
        ImageLoader.displayImageWithOptions(app, url, null, first, null, ImageLoader.MATCH_PARENT, 0, null, true);
        waitFor(() -> first.getDrawable() != null);

        ImageView second = new ImageView(app);
        ImageLoader.displayImageWithOptions(app, url, null, second, null, ImageLoader.MATCH_PARENT, 0, null, true);
        waitFor(() -> second.getDrawable() != null);
        // Two displays made one request, so the second ImageView was filled from the loader's
        // cache.
        assertEquals(1, requestsFor("/img/shop/front.png"));
    }

    private long requestsFor(String path) {
        // Counts recorded requests whose path matches exactly, whatever their parameters.
        return server.requests().stream().filter(r -> r.path.equals(path)).count();
    }
}
