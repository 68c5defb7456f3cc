package io.rollout.configuration;

import io.rollout.client.FetcherStatus;

import org.json.JSONObject;

/**
 * Chooses between the on-disk cache and the caller's embedded configuration.
 */
public class ConfigurationComparator {
    private CachedConfigurationLoader cache;
    private CachedConfigurationLoader embedded;

    public ConfigurationComparator(CachedConfigurationLoader cache, CachedConfigurationLoader embedded) {
        this.cache = cache;
        this.embedded = embedded;
    }

    /**
     * Returns the loader whose document has the later signed_date. A null embedded loader, or one
     * that loads nothing, loses; a missing signed_date counts as 0; ties go to the cache. Either
     * way, what is fetched is saved to the cache.
     */
    public CachedConfigurationLoader getNewer() {
        if (embedded == null) {
            return cache;
        }
        // The embedded document is loaded here and again by each load() of the returned wrapper.
        JSONObject embeddedDocument = embedded.load();
        if (embeddedDocument == null) {
            return cache;
        }
        // A cache whose load throws, such as a malformed CacheConfiguration entry, makes getNewer
        // throw.
        JSONObject cacheDocument = cache.load();
        if (cacheDocument == null
                || embeddedDocument.optLong("signed_date", 0) > cacheDocument.optLong("signed_date", 0)) {
            // This loader reads the embedded document but saves to the cache, so the next run can
            // find the fetched document there.
            return new CachedConfigurationLoader() {
                @Override
                public JSONObject load() {
                    return embedded.load();
                }

                @Override
                public void save(JSONObject document) {
                    cache.save(document);
                }

                @Override
                public FetcherStatus getFetcherStatus() {
                    return embedded.getFetcherStatus();
                }
            };
        }
        return cache;
    }
}
