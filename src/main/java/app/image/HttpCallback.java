package app.image;

import android.content.Context;
import android.os.Handler;

import g.e0;

import java.io.IOException;

import net.velnebex.passport.android.fi.R;

/**
 * Listen on error/success
 * @see HttpRequester#request
 */
public class HttpCallback implements g.g_2 {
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
     * Returns at once when requester.call.m() is true, so the listener hears nothing for that
     * call.
     */
    @Override
    public void a(g.f_2 call, final e0 response) {
        if (requester.call.m()) {
            return;
        }

        // Read before posting so the runnable captures a final value.
        final int statusCode = response.e_4;
        if (response.l()) {
            // The body string is read here, before the post, and passed to the runnable.
            final String body = response.h.I();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Status below 400 is success; 400 and up becomes an ImageLoadException with
                    // status and body, as ErrorResultCallback describes.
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
            // This exception carries the string form of response.h, not a body text.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFailure(new ImageLoadException(statusCode, response.h.toString()));
                    }
                }
            });
        }
    }

    @Override
    public void b(g.f_2 call, IOException e) {
        if (requester.call.m()) {
            return;
        }
        // The IOException is not passed on; the listener gets only the generic network error
        // message.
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
