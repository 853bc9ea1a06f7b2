/*
 * Relays the outcome of an OkHttp call started by HttpRequester to an ErrorResultCallback, on the
 * thread of the given Handler. OkHttp calls onResponse or onFailure on its own thread. Each method
 * reads what it needs there, then posts a Runnable so that the listener runs on the handler's
 * thread. Both methods first check the requester's current call and stay silent once it is
 * canceled.
 */
package app.image;

import android.content.Context;
import android.os.Handler;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import net.velnebex.passport.android.fi.R;

/**
 * Listen on error/success
 * @see HttpRequester#request
 */
public class HttpCallback implements Callback {
    public final HttpRequester requester;
    public final Handler handler;
    public final ErrorResultCallback listener;
    public final Context context;

    public HttpCallback(HttpRequester requester, Handler handler,
                        ErrorResultCallback listener, Context context) {
        this.requester = requester;
        this.handler = handler;
        this.listener = listener;
        this.context = context;
    }

    /**
     * Returns at once when requester.call.isCanceled() is true, so the listener hears nothing for that
     * call.
     */
    @Override
    public void onResponse(Call call, final Response response) throws IOException {
        // Reads requester.call rather than the call argument, so it sees whichever call the
        // requester holds now. The response is closed here because its body is never read on this
        // path.
        if (requester.call.isCanceled()) {
            response.close();
            return;
        }

        final int statusCode = response.code();
        if (response.isSuccessful()) {
            // The body is read on the OkHttp thread before posting, because string() does blocking
            // I/O and consumes the stream.
            final String body = response.body().string();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Codes of 400 and above are reported as an ImageLoadException carrying the
                    // code and the body.
                    if (statusCode < 400) {
                        if (listener != null) {
                            listener.onSuccess(body);
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailure(new ImageLoadException(statusCode, body));
                        }
                    }
                }
            });
        } else {
            // This exception carries the error body text, read here before the post.
            final String errorBody = response.body().string();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFailure(new ImageLoadException(statusCode, errorBody));
                    }
                }
            });
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // A canceled call ends quietly. Any other IOException is replaced by a plain exception
        // whose message is the network_error string, so the listener never sees the original
        // cause.
        if (requester.call.isCanceled()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailure(new Exception(context.getString(R.string.network_error)));
                }
            }
        });
    }
}
