package app.api.voice;

import android.content.Context;

import app.api.ApiClient;

/**
 * Keeps the context given to ApiClient and sends no requests of its own.
 */
public class VoiceBaseApi extends ApiClient {
    public Context context;

    public VoiceBaseApi(Context context) {
        super(context);
        this.context = context;
    }
}
