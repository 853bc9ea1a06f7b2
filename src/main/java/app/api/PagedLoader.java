/*
 * Abstract base for loading a paginated API list into a list of models and a line-per-item cache
 * file. Subclasses supply the parameters, the item factory, the endpoint path and the JSON list
 * key. fetchPage sends the request with a "start" value, parses each list entry into a model,
 * appends it to items and appends its JSON to the cache file named by cacheKey(). loadCachedItems
 * reads that file back one line per item. page, hasMore and totalCount carry paging state between
 * calls, and results reach the caller through the listener, which must be set before fetchPage.
 */
package app.api;

import android.content.Context;

import app.image.CacheManager;
import app.image.RequestParams;
import app.model.JsonModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PagedLoader<Item> extends ApiClient {

    /**
     * Receives fetchPage results: onSuccess after items and paging state are updated, onError with
     * the request's error code, and onFail when the request fails or the response cannot be
     * parsed.
     */
    public interface LoadListener {

        void onSuccess(JSONObject json);

        void onError(int errorCode);

        void onFail(PagedLoader<?> loader);

    }

    /**
     * Sent as "start". After each response it becomes items.size() + 1, so it counts items already
     * loaded plus one, not pages.
     */
    public int page = 1;
    /**
     * Turns false when totalCount is reached or the response has no non-zero "count"; fetchPage
     * then returns without sending anything.
     */
    public boolean hasMore = true;
    public boolean loading;
    /**
     * Reset to false after every response outcome: success, error or failure.
     */
    public boolean refreshing;
    public RequestParams params;
    public List<Item> items = new ArrayList<>();
    public LoadListener listener;
    /**
     * Set from the first entry of the response list: 1 when it is itself an array (parsed with
     * parseArray), 2 when it is an object (parsed with parse). An empty list keeps the previous
     * value.
     */
    public int dataMode;
    public int totalCount;

    public Context ownContext;

    public PagedLoader(Context context) {
        super(context);
        this.ownContext = context;
        // This runs before any subclass field initializers, so a subclass's newParams() must not
        // depend on that subclass's own fields.
        params = newParams();
    }

    public abstract RequestParams newParams();

    public abstract JsonModel newItem();

    public abstract String apiPath();

    public abstract String listKey();

    /**
     * Drops the auth key and timestamp from params itself, so the key stays the same from request
     * to request; those entries are gone for later requests until they are put back.
     */
    public String cacheKey() {
        removeParam("app_auth_key");
        removeParam("app_timestamp");
        return buildQueryUrl(apiPath(), params);
    }

    /**
     * Writes the model's JSON followed by a newline under cacheKey(), which loadCachedItems relies
     * on to read one item per line. A model whose toJson returns null is not cached.
     */
    public final void cacheItem(JsonModel model) {

        JSONObject json;
        if ((json = model.toJson()) != null) {
            String data = json.toString() + "\n";
            CacheManager.writeFile(ownContext, cacheKey(), CacheManager.CacheType.API, data.getBytes(), true);
        }
    }

    public void putParam(String key, String value) {
        if (params == null) {
            params = new RequestParams();
        }
        params.params.put(key, value);
    }

    public void removeParam(String key) {
        if (params != null && params.params.containsKey(key)) {
            params.params.remove(key);
        }
    }

    public void finish() {
        super.cancelRequest();
    }

    public boolean hasCache() {
        String path = CacheManager.getCachedPath(ownContext, cacheKey(), CacheManager.CacheType.API);
        File cache = new File(path);
        return cache.exists();
    }

    /**
     * Returns the in-memory list when it is already filled and the cache file exists. Otherwise it
     * rebuilds the list from the file, one JSON object per line. A read or parse error stops
     * reading and keeps the items parsed so far. With no file, the result is an empty list.
     */
    public List<Item> loadCachedItems() {
        if (!hasCache()) {
            items.clear();
        }

        if (items.isEmpty()) {
            items.clear();
            String path = CacheManager.getCachedPath(ownContext, cacheKey(), CacheManager.CacheType.API);
            File cache = new File(path);
            if (cache.exists()) {
                FileInputStream in;
                InputStreamReader reader = null;
                BufferedReader buffer = null;
                try {
                    in = new FileInputStream(cache);
                    reader = new InputStreamReader(in);
                    buffer = new BufferedReader(reader);
                    String line;
                    while ((line = buffer.readLine()) != null) {
                        String json = new String(line);
                        JSONObject object = new JSONObject(json);
                        JsonModel model = newItem();
                        model.parse(object);
                        items.add((Item) model);
                    }
                } catch (Exception e) {
                } finally {
                    if (buffer != null) {
                        try {
                            buffer.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return items;
    }

    public void fetchPage() {
        if (!hasMore) {
            return;
        }

        String path = apiPath();
        params.params.put("start", String.valueOf(page));
        sendRequest(path, new ResponseCallback() {

            @Override
            public void onSuccess(JSONObject json) {
                loading = false;

                // The first page replaces the list and deletes the cache file, so the cacheItem
                // calls below start a fresh file instead of appending to stale data.
                if (page == 1) {
                    items.clear();
                    String path = CacheManager.getCachedPath(ownContext, cacheKey(), CacheManager.CacheType.API);
                    File cache = new File(path);
                    if (cache.exists()) {
                        cache.delete();
                    }
                }
                try {
                    // キーに対応するリストを読み込み
                    JSONArray array;
                    // json.get throws when the key is absent, which ends in the catch and onFail.
                    // A present non-array value is treated as an empty list.
                    if (json.get(listKey()) instanceof JSONArray) {
                        array = json.getJSONArray(listKey());
                    } else {
                        array = new JSONArray();
                    }
                    for (int i = 0; i < array.length(); i++) {
                        if (i == 0) {
                            // JSONArray にフラットなデータ構造の場合と
                            // 入れ子 (nested JSONArray) になる場合がある
                            if (array.get(i) instanceof JSONArray) {
                                dataMode = 1;
                            } else {
                                dataMode = 2;
                            }
                        }

                        JsonModel item = newItem();
                        if (dataMode == 1) {
                            item.parseArray(array.getJSONArray(i));
                        } else {
                            item.parse(array.getJSONObject(i));
                        }
                        items.add((Item) item);
                        cacheItem(item);
                    }

                    // Example: with "count" 45 and 20 items loaded, page becomes 21 and the next
                    // fetch sends start=21. At 45 items, hasMore turns false and finish() cancels
                    // the request. A missing "count" reads as 0 and also ends paging.
                    totalCount = json.optInt("count");
                    if (totalCount != 0 && items.size() < totalCount) {
                        page = items.size() + 1;
                        hasMore = true;
                    } else {
                        hasMore = false;
                        finish();
                    }

                    listener.onSuccess(json);
                } catch (Exception e) {
                    listener.onFail(PagedLoader.this);
                }
                refreshing = false;
            }

            @Override
            public void onError(int errorCode) {
                listener.onError(errorCode);
                refreshing = false;
            }

            @Override
            public void onFailure(String message) {
                listener.onFail(PagedLoader.this);
                refreshing = false;
            }

        }, params, false);
    }

    @Override
    public void cancelRequest() {
        super.cancelRequest();
    }


}
