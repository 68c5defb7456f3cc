package io.rollout.configuration;

import io.rollout.client.FetcherStatus;

import org.json.JSONObject;

/**
 * A configuration document supplied by the caller, for use before the network answers. It is
 * never overwritten: save does nothing.
 */
public class EmbeddedCacheConfiguration implements CachedConfigurationLoader {
    private String documentJson;

    public EmbeddedCacheConfiguration(String documentJson) {
        this.documentJson = documentJson;
    }

    /**
     * Parses the document at each call; malformed JSON throws JSONException.
     */
    @Override
    public JSONObject load() {
        // A null or empty string means no embedded document, so null is returned before JSONObject
        // would throw on the empty text.
        if (documentJson == null || documentJson.isEmpty()) {
            return null;
        }
        return new JSONObject(documentJson);
    }

    @Override
    public void save(JSONObject document) {
    }

    @Override
    public FetcherStatus getFetcherStatus() {
        return FetcherStatus.AppliedFromEmbedded;
    }
}
