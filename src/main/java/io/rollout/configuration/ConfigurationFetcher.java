package io.rollout.configuration;

import io.rollout.client.FetcherError;
import io.rollout.client.FetcherStatus;
import io.rollout.networking.RequestSender;
import io.rollout.networking.URLInfo;
import io.rollout.reporting.DeviceProperties;
import io.rollout.reporting.ErrorReporter;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the configuration document, builds it and hands the outcome to a Handler. The first
 * fetch also applies the loader's stored document before going to the network.
 */
public class ConfigurationFetcher {

    /**
     * Receives the outcome of one fetch; the response is closed after the call returns.
     */
    public interface Handler {
        /**
         * The server answered {"result": 404}: it has no configuration for this request.
         */
        void onSuccessWithFailureResult(Response response);

        void onFetched(Configuration configuration, boolean hasChanges, FetcherStatus fetcherStatus);

        void onError(Throwable exception, FetcherError error);

        /**
         * The server answered with a status that is not 2xx.
         */
        void onFailure(Response response, FetcherError error);
    }

    private DeviceProperties deviceProperties;
    private BUID buid;
    private ConfigurationFactory configurationFactory;
    private CachedConfigurationLoader cachedConfigurationLoader;
    private RequestSender requestSender;
    private ErrorReporter errorReporter;
    /**
     * Cleared before the stored document is applied. A fetch re-entered from the handler does not
     * apply it again, and a failed stored apply is never retried.
     */
    private boolean isFirstFetch = true;
    /**
     * The data text of the last applied document, stored or fetched; null until one is applied.
     */
    private String lastAppliedData;

    public ConfigurationFetcher(DeviceProperties deviceProperties, BUID buid,
                                ConfigurationFactory configurationFactory,
                                CachedConfigurationLoader cachedConfigurationLoader,
                                OkHttpClient httpClient, ErrorReporter errorReporter) {
        this.deviceProperties = deviceProperties;
        this.buid = buid;
        this.configurationFactory = configurationFactory;
        this.cachedConfigurationLoader = cachedConfigurationLoader;
        this.requestSender = new RequestSender(httpClient);
        this.errorReporter = errorReporter;
    }

    /**
     * Synchronized because push updates fetch on their own thread; a handler may call fetch again
     * from inside its callback on the same thread.
     */
    public synchronized void fetch(URLInfo urlInfo, Handler handler) {
        if (isFirstFetch) {
            isFirstFetch = false;
            // The stored document is applied before the request, so values exist even when the
            // network fails. The first fetch can call onFetched twice.
            applyStoredConfiguration(urlInfo, handler);
        }

        Response response;
        try {
            // An IOException leaves no response to close, so the handler is called before the
            // try/finally.
            response = requestSender.sendRequest(urlInfo);
        } catch (IOException e) {
            handler.onError(e, FetcherError.NetworkError);
            return;
        }

        // Every path from here on closes the response, including the early returns.
        try {
            if (!response.isSuccessful()) {
                // The body is not read for a non-2xx answer.
                handler.onFailure(response, FetcherError.NetworkError);
                return;
            }

            // The body can be read only once, so it is read as text before parsing.
            JSONObject document;
            try {
                document = new JSONObject(response.body().string());
            } catch (IOException e) {
                handler.onError(e, FetcherError.NetworkError);
                return;
            } catch (JSONException e) {
                handler.onError(e, FetcherError.CorruptedJson);
                return;
            }

            // Only an Integer 404 counts, as in StateSender.
            Object result = document.opt("result");
            if (result instanceof Integer && (Integer) result == 404) {
                handler.onSuccessWithFailureResult(response);
                return;
            }

            Configuration configuration;
            try {
                // Roxy mode skips signature and application checks.
                configuration = configurationFactory.build(document, !urlInfo.isRoxyMode());
            } catch (JSONException e) {
                errorReporter.report("Failed to parse configuration", e);
                handler.onError(e, FetcherError.CorruptedJson);
                return;
            } catch (SecurityException e) {
                errorReporter.report("Failed to verify configuration signature", e);
                handler.onError(e, FetcherError.SignatureVerificationError);
                return;
            } catch (Exception e) {
                errorReporter.report("Failed to build configuration", e);
                handler.onError(e, FetcherError.Unknown);
                return;
            }

            // Roxy documents are not signed for this key, so they are never stored.
            if (!urlInfo.isRoxyMode()) {
                // Saved before the change check, even when the data matches the last applied
                // document.
                cachedConfigurationLoader.save(document);
            }
            // Cannot throw here, because build already read "data".
            String data = document.getString("data");
            // Only the data text counts. A re-signed document with the same data reports no
            // changes, as does a network answer equal to the stored one.
            boolean hasChanges = !data.equals(lastAppliedData);
            lastAppliedData = data;
            handler.onFetched(configuration, hasChanges, FetcherStatus.AppliedFromNetwork);
        } finally {
            response.close();
        }
    }

    /**
     * Applies the loader's document, if any. A document that cannot be built is reported and
     * skipped; the network fetch goes on either way.
     */
    private void applyStoredConfiguration(URLInfo urlInfo, Handler handler) {
        Configuration configuration;
        String data;
        try {
            // Wrapped in the catch because a loader may throw, for example on malformed stored
            // text.
            JSONObject document = cachedConfigurationLoader.load();
            if (document == null) {
                return;
            }
            // A stored document signed for another key fails verification here and is skipped.
            configuration = configurationFactory.build(document, !urlInfo.isRoxyMode());
            data = document.getString("data");
        } catch (Exception e) {
            errorReporter.report("Failed to apply stored configuration", e);
            return;
        }
        // Recorded so that a network answer with the same data reports no changes.
        lastAppliedData = data;
        // A stored document always counts as a change.
        handler.onFetched(configuration, true, cachedConfigurationLoader.getFetcherStatus());
    }
}
