package app.util;

import app.image.RequestParams;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Request;

/**
 * The HTTP calls on the shared client, built but not yet enqueued.
 */
public final class HttpCalls {

    private HttpCalls() {
    }

    /** A GET call on the shared client, not yet enqueued. */
    public static Call get(String url, int timeoutMs) {
        return get(url, timeoutMs, Headers.of());
    }

    /** A GET call with the given headers on the shared client, not yet enqueued. */
    public static Call get(String url, int timeoutMs, Headers headers) {
        Request request = new Request.Builder().url(url).headers(headers).build();
        return ClientHolder.instance.client.newBuilder()
                .callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build().newCall(request);
    }

    /** A form POST of the parameters on the shared client, not yet enqueued. */
    public static Call postForm(String url, RequestParams requestParams, int timeoutMs) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : requestParams.params.entrySet()) {
            form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        return ClientHolder.instance.client.newBuilder()
                .callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build().newCall(request);
    }
}
