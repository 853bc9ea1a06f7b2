/*
 * Starts an asynchronous GET through HttpCalls and routes its result to an ErrorResultCallback on
 * the main thread via HttpCallback. The newest call is kept in the public call field, which
 * HttpCallback checks for cancellation.
 */
package app.image;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import app.util.HttpCalls;

import okhttp3.Call;
import okhttp3.Headers;

import net.velnebex.passport.android.fi.R;

/**
 * Make HTTP request to given url
 */
public class HttpRequester {
    public Call call;

    /**
     * Call url, add a HttpCallback with callback
     *
     * @see HttpCallback
     */
    public void request(Context context, String url, ErrorResultCallback callback,
                        Headers headers) {
        // With no connected active network, the callback fails at once on the caller's thread and
        // no call is stored.
        if (!isNetworkAvailable(context)) {
            callback.onFailure(new Exception(context.getString(R.string.network_error)));
            return;
        }

        try {
            int timeout = 1000 * 30;
            // The timeout is 30,000 ms. An IllegalArgumentException thrown while building the call
            // goes straight to the callback.
            call = HttpCalls.get(url,timeout,headers);
            Handler handler = new Handler(Looper.getMainLooper());
            call.enqueue(new HttpCallback(this, handler, callback, context));
        } catch (IllegalArgumentException e) {
            callback.onFailure(e);
        }
    }

    public final boolean isNetworkAvailable(Context context) {
        NetworkInfo nw = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return nw != null && nw.isConnected();
    }

}
