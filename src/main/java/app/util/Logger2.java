package app.util;

import android.util.Log;

import app.image.RequestParams;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Debug logging. newCall builds the API client's HTTP call.
 */
public final class Logger2 {

    private Logger2() {
    }

    public static void log(String message) {
        Log.d("Passport", message);
    }

    /** A form POST of the parameters on the shared client, not yet enqueued. */
    public static Call newCall(String url, RequestParams requestParams, int timeoutMs) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : requestParams.params.entrySet()) {
            form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        return ClientHolder.instance.client.newBuilder()
                .callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build().newCall(request);
    }
}
