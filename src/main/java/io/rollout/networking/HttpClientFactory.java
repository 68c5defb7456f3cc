/*
 * Builds the OkHttp clients the SDK uses, one method for each purpose. Every call builds a new
 * client with its own connection pool, so clients from separate calls never share connections.
 * Three of the four methods use a 10 s read and 15 s connect timeout, while pushClient uses 60 s
 * for both. Only stateSenderClient can add a disk cache.
 */
package io.rollout.networking;

import io.rollout.client.Settings;
import okhttp3.Cache;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import java.io.File;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("all")
public class HttpClientFactory {
    /**
     * This is the maximum cache size in bytes that is passed to the Cache: 1024 * 1 = 1024.
     */
    long cacheSize = 1024 * 1;

    public OkHttpClient stateSenderClient(final Settings sdkSettings) {
        // The pool keeps at most one idle connection and drops it after one minute of disuse.
        final ConnectionPool connectionPool =
                new ConnectionPool(1, 1, TimeUnit.MINUTES);

        final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectionPool(connectionPool)
                .readTimeout(10000, TimeUnit.MILLISECONDS)
                .connectTimeout(15000, TimeUnit.MILLISECONDS);

        // If sdkSettings is null or caching is disabled, the client has no cache. Otherwise the
        // cache lives in a "state" folder under the writable cache path.
        if (sdkSettings != null) {
            if (!sdkSettings.isCachingDisabled()) {
                clientBuilder.cache(new Cache(new File(sdkSettings.getWritableCachePath(), "state"), cacheSize));
            }
        }

        return clientBuilder.build();
    }

    public OkHttpClient configurationFetcherClient() {
        final ConnectionPool connectionPool =
                new ConnectionPool(1, 1, TimeUnit.MINUTES);

        final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectionPool(connectionPool)
                .readTimeout(10000, TimeUnit.MILLISECONDS)
                .connectTimeout(15000, TimeUnit.MILLISECONDS);

        return clientBuilder.build();
    }

    public OkHttpClient bugsnagClient() {
        final ConnectionPool connectionPool =
                new ConnectionPool(1, 1, TimeUnit.MINUTES);

        final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectionPool(connectionPool)
                .readTimeout(10000, TimeUnit.MILLISECONDS)
                .connectTimeout(15000, TimeUnit.MILLISECONDS);

        return clientBuilder.build();
    }

    public OkHttpClient pushClient() {
        final ConnectionPool connectionPool =
                new ConnectionPool(1, 1, TimeUnit.MINUTES);

        // Only this client uses 60000 ms for both the read and the connect timeout.
        final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectionPool(connectionPool)
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .connectTimeout(60000, TimeUnit.MILLISECONDS);

        return clientBuilder.build();
    }
}
