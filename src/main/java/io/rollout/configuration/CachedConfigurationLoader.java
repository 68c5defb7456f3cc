package io.rollout.configuration;

import io.rollout.client.FetcherStatus;

import org.json.JSONObject;

/**
 * A place a configuration document can be loaded from before the network answers.
 */
public interface CachedConfigurationLoader {
    /**
     * Returns the stored document, or null when there is none.
     */
    JSONObject load();

    /**
     * ConfigurationFetcher calls this with every document it fetches outside roxy mode.
     */
    void save(JSONObject document);

    /**
     * The status reported when a document from this loader is applied.
     */
    FetcherStatus getFetcherStatus();
}
