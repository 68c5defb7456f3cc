package io.rollout.configuration;

import io.rollout.client.FetcherStatus;

import org.json.JSONObject;

/**
 * Used when caching is disabled: loads nothing and saves nothing.
 */
public class DisabledCacheConfiguration implements CachedConfigurationLoader {

    @Override
    public JSONObject load() {
        // Always null, and save keeps nothing, so there is never a document to return.
        return null;
    }

    @Override
    public void save(JSONObject document) {
    }

    /**
     * Never reported, since load always returns null.
     */
    @Override
    public FetcherStatus getFetcherStatus() {
        return FetcherStatus.AppliedFromLocalStorage;
    }
}
