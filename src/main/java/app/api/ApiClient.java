/*
 * Sends form POST requests and turns their JSON answers into callbacks. sendRequest first adds the
 * app version, an API version and the stored barcode number to the parameters. It then enqueues
 * the call from HttpCalls.postForm with a main-looper Handler wrapped in an HttpCallback, and
 * reads the result code of the answer. Successful answers can be written to an on-disk cache whose
 * key is the URL built by buildQueryUrl. With saveCache set, sendRequest also returns at once
 * whatever was cached before, while the network answer arrives later through the callback.
 */
package app.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import app.image.CacheManager;
import app.image.ErrorResultCallback;
import app.image.HttpRequester;
import app.image.HttpCallback;
import app.image.RequestParams;
import app.net.api.ApiUrls;
import app.util.HttpCalls;
import app.util.TextBuilder;
import okhttp3.Call;
import net.velnebex.passport.android.fi.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    public Context context;
    /**
     * Requester of the most recent sendRequest; each call overwrites it, so cancelRequest can
     * reach only the latest request.
     */
    public HttpRequester currentRequest;

    public ApiClient(Context context) {
        this.context = context;
    }

    public String getServerUrlPath() {
        return this.context.getString(R.string.server_url_path);
    }

    /**
     * Subclasses return TRUE to make a non-zero result code that carries an errorMessage go to
     * onFailure(message) instead of onError(code).
     */
    public Boolean isAuthRequired() {
        return Boolean.FALSE;
    }

    /**
     * Does nothing when no request was sent or when its call was never created, as on the offline
     * path of sendRequest.
     */
    public void cancelRequest() {
        HttpRequester httpRequester = this.currentRequest;
        if (httpRequester != null) {
            Call call = httpRequester.call;
            if (call != null) {
                call.cancel();
            }
        }
    }

    /**
     * Returns the cached response for a key URL as parsed JSON, or null when no file exists or
     * reading or parsing throws an Exception; the stream is closed on every path before returning
     * or rethrowing.
     */
    public JSONObject loadCachedResponse(String url) {
        String cachedPath = CacheManager.getCachedPath(this.context, url, CacheManager.CacheType.API);
        File file = new File(cachedPath);
        FileInputStream stream = null;
        if (file.exists()) {
            JSONObject object;
            try {
                stream = new FileInputStream(file);
                byte[] bytes = new byte[stream.available()];
                stream.read(bytes);
                object = new JSONObject(new String(bytes));
            } catch (Exception e) {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                return null;
            } catch (Throwable e) {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                throw e;
            }
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return object;
        }
        return null;
    }

    /**
     * Builds the cache key by joining the remaining parameters as key=value pairs with "&" in the
     * map's iteration order, then URL-encodes the whole string, separators included. For example,
     * {shop_cd=A1} gives url + "?shop_cd%3DA1". Paging, auth, version, barcode and location keys
     * are left out, so they never change the key.
     */
    public String buildQueryUrl(String url, RequestParams requestParams) {
        // Keys that are not part of the query string
        ArrayList excludedKeys = new ArrayList();
        excludedKeys.add("start");
        excludedKeys.add("limit");
        excludedKeys.add("barcodeNo");
        excludedKeys.add("app_auth_key");
        excludedKeys.add("app_timestamp");
        excludedKeys.add("mgid");
        excludedKeys.add("mgid_hash");
        excludedKeys.add("app_ver");
        excludedKeys.add("api_ver");
        excludedKeys.add("num");
        excludedKeys.add("latitude");
        excludedKeys.add("longitude");
        excludedKeys.add("sort_key");
        excludedKeys.add("getNotificationSetting");
        excludedKeys.add("registerNotificationSetting");
        excludedKeys.add("maintenanceMessageList");
        StringBuffer stringBuffer = new StringBuffer();
        for (Map.Entry<String, String> entry : requestParams.params.entrySet()) {
            if (!excludedKeys.contains(entry.getKey())) {
                if (stringBuffer.length() > 0) {
                    stringBuffer.append("&");
                }
                stringBuffer.append(entry.getKey());
                stringBuffer.append("=");
                stringBuffer.append(entry.getValue());
            }
        }
        stringBuffer.toString();
        String encoded = URLEncoder.encode(stringBuffer.toString());
        // When every parameter is excluded, the URL comes back unchanged, with no "?".
        if (encoded == null || encoded.length() <= 0) {
            return url;
        }
        return TextBuilder.concat(url, "?", encoded);
    }

    /**
     * Mutates requestParams: it always adds app_ver and api_ver, and adds barcodeNo only when a
     * non-empty number is stored and none of barcodeNo, nowBarcodeNo or oldBarcodeNo is already
     * present.
     */
    public JSONObject sendRequest(final String url, final ResponseCallback responseCallback, final RequestParams requestParams, final boolean saveCache) {
        try {
            String versionName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 1).versionName;
            requestParams.params.put("app_ver", versionName);
            requestParams.params.put("api_ver", "1");
            String string = PreferenceManager.getDefaultSharedPreferences(this.context).getString("barcodeNo", "");
            if (!(string == null || string.equals("") ? "" : string).isEmpty() && !requestParams.params.containsKey("barcodeNo")
                    && !requestParams.params.containsKey("nowBarcodeNo") && !requestParams.params.containsKey("oldBarcodeNo")) {
                String barcodeNo = PreferenceManager.getDefaultSharedPreferences(this.context).getString("barcodeNo", "");
                if (barcodeNo == null || barcodeNo.equals("")) {
                    barcodeNo = "";
                }
                requestParams.params.put("barcodeNo", barcodeNo);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup reports a failure, yet the request below is still built and
            // sent.
            responseCallback.onFailure(this.context.getString(R.string.network_error));
        }
        requestParams.toString();
        HttpRequester httpRequester = new HttpRequester();
        // Stored before the call is enqueued so that cancelRequest can reach this request.
        this.currentRequest = httpRequester;
        Context context = this.context;
        ErrorResultCallback resultCallback = new ErrorResultCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    object.toString(4);
                    // Stays 0 when the answer has neither resultCode nor result, so such an answer
                    // counts as success.
                    int resultCode = 0;
                    if (object.has("resultCode")) {
                        resultCode = object.getInt("resultCode");
                    } else if (object.has("result")) {
                        resultCode = object.getInt("result");
                    }
                    if (resultCode == 0) {
                        if (saveCache) {
                            ApiClient.this.buildQueryUrl(url, requestParams);
                            // The key leaves out the app_ver, api_ver and barcodeNo values added
                            // above, so the cache key is the same whichever values those hold.
                            CacheManager.writeApiFile(ApiClient.this.context, ApiClient.this.buildQueryUrl(url, requestParams), object.toString().getBytes());
                        }
                        responseCallback.onSuccess(object);
                        return;
                    }
                    String generalListUrl = new ApiUrls(ApiClient.this.context).getGeneralListUrl();
                    // On the general list URL, result code 40001 is still passed to onSuccess with
                    // the full object.
                    if (url.equals(generalListUrl) && resultCode == 40001) {
                        responseCallback.onSuccess(object);
                        return;
                    }
                    object.toString();
                    // Only clients that override isAuthRequired reach this branch; without an
                    // errorMessage it falls through to onError.
                    if (ApiClient.this.isAuthRequired() && ApiClient.this.isAuthRequired()) {
                        String errorMessage = null;
                        if (object.has("errorMessage")) {
                            errorMessage = object.getString("errorMessage");
                        }
                        if (errorMessage != null) {
                            responseCallback.onFailure(errorMessage);
                            return;
                        }
                    }
                    responseCallback.onError(resultCode);
                } catch (JSONException e) {
                    // An answer that is not valid JSON, or whose code is not an int, is reported
                    // as a network error.
                    responseCallback.onFailure(ApiClient.this.context.getString(R.string.network_error));
                }
            }

            @Override
            public void onFailure(Throwable th) {
                responseCallback.onFailure(ApiClient.this.context.getString(R.string.network_error));
            }
        };
        if (!httpRequester.isNetworkAvailable(context)) {
            // When offline, no call is created and the failure goes through the same callback as a
            // failed request.
            resultCallback.onFailure(new Exception(context.getString(R.string.network_error)));
        } else {
            try {
                httpRequester.call = HttpCalls.postForm(url, requestParams, 30000);
                Handler handler = new Handler(Looper.getMainLooper());
                httpRequester.call.enqueue(new HttpCallback(httpRequester, handler, resultCallback, context));
            } catch (IllegalArgumentException e) {
                resultCallback.onFailure(e);
            }
        }
        if (saveCache) {
            // Runs right after enqueuing, so the value returned is the answer cached by an earlier
            // successful call, or null.
            return loadCachedResponse(buildQueryUrl(url, requestParams));
        }
        return null;
    }
}
