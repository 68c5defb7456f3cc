package io.rollout.configuration;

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
     * that loads nothing, loses; a missing signed_date counts as 0; ties go to the cache.
     */
    public CachedConfigurationLoader getNewer() {
        if (embedded == null) {
            return cache;
        }
        JSONObject embeddedDocument = embedded.load();
        if (embeddedDocument == null) {
            return cache;
        }
        JSONObject cacheDocument = cache.load();
        if (cacheDocument == null) {
            return embedded;
        }
        if (embeddedDocument.optLong("signed_date", 0) > cacheDocument.optLong("signed_date", 0)) {
            return embedded;
        }
        return cache;
    }
}
