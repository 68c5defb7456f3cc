/*
 * Saves a configuration document by turning it into JSON text inside a map and archiving that map.
 * Loading reverses the process, and when nothing is stored it returns null rather than throwing.
 * Any document applied from here reports the status AppliedFromLocalStorage.
 */
package io.rollout.configuration;

import io.rollout.client.FetcherStatus;
import io.rollout.io.ObjectsArchive;
import io.rollout.io.SimpleMapMapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the last fetched document on disk, as its JSON text in a one-entry map stored under
 * "configuration".
 */
public class CacheConfiguration implements CachedConfigurationLoader {
    private static final String CONFIGURATION_KEY = "configuration";

    private ObjectsArchive archive;

    public CacheConfiguration(ObjectsArchive archive) {
        this.archive = archive;
    }

    @Override
    public JSONObject load() {
        // The same key names both the archive entry and the single entry inside the map.
        Map stored = archive.unarchiveObject(new SimpleMapMapper(), CONFIGURATION_KEY);
        if (stored == null || stored.get(CONFIGURATION_KEY) == null) {
            return null;
        }
        // Text that is not a JSON object throws JSONException here; ConfigurationFetcher catches
        // that while applying the stored configuration.
        return new JSONObject((String) stored.get(CONFIGURATION_KEY));
    }

    @Override
    public void save(JSONObject document) {
        // Each save replaces the previous entry, so only the last document is kept.
        Map<String, Object> stored = new HashMap<String, Object>();
        stored.put(CONFIGURATION_KEY, document.toString());
        archive.archiveObject(stored, new SimpleMapMapper(), CONFIGURATION_KEY);
    }

    @Override
    public FetcherStatus getFetcherStatus() {
        return FetcherStatus.AppliedFromLocalStorage;
    }
}
