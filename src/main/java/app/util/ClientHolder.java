/*
 * Each ClientHolder gets its own OkHttpClient built with default settings.
 */
package app.util;

import okhttp3.OkHttpClient;

public class ClientHolder {
    public static ClientHolder instance;
    public OkHttpClient client = new OkHttpClient.Builder().build();
}
