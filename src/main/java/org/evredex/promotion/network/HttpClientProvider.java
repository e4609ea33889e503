/*
 * Lazily builds one shared OkHttpClient on the first call and returns that same instance on every
 * later call.
 */
package org.evredex.promotion.network;

import okhttp3.OkHttpClient;

public class HttpClientProvider {
    private static OkHttpClient client;

    public static OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
