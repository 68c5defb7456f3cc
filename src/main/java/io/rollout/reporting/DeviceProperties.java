package io.rollout.reporting;

import io.rollout.client.Settings;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The properties that describe this SDK instance to the servers.
 */
public class DeviceProperties {

    /**
     * toString() gives the name used on the wire and as the key in getAllProperties().
     */
    public enum PropertyType {
        APP_KEY("app_key"),
        PLATFORM("platform"),
        LIB_VERSION("lib_version"),
        API_VERSION("api_version"),
        DISTINCT_ID("distinct_id");

        private final String wireName;

        PropertyType(String wireName) {
            this.wireName = wireName;
        }

        @Override
        public String toString() {
            return wireName;
        }
    }

    /**
     * Returned by getOriginalPlatform and sent as the platform property.
     */
    private static final String PLATFORM = "Java";
    // The library version, the same as the pom's.
    private static final String LIB_VERSION = "1.0.0";
    /**
     * Returned by getApiVersion and sent as api_version.
     */
    private static final String API_VERSION = "1.0.0";

    private final String roxKey;
    /**
     * Made once, so it stays the same for the life of this instance.
     */
    private final String distinctId = UUID.randomUUID().toString();

    public DeviceProperties(Settings settings) {
        // The rox key may be null; getAllProperties then leaves out app_key.
        this.roxKey = settings.getRoxKey();
    }

    /**
     * Returns a new map on each call. The app key is left out when it is null, as in roxy mode,
     * so no value is null.
     */
    public Map<String, String> getAllProperties() {
        // Four entries without an app key, five with one.
        Map<String, String> properties = new HashMap<String, String>();
        if (roxKey != null) {
            properties.put(PropertyType.APP_KEY.toString(), roxKey);
        }
        properties.put(PropertyType.PLATFORM.toString(), PLATFORM);
        properties.put(PropertyType.LIB_VERSION.toString(), LIB_VERSION);
        properties.put(PropertyType.API_VERSION.toString(), API_VERSION);
        // Each new DeviceProperties makes a new distinct_id, so two instances in one process
        // report different ids.
        properties.put(PropertyType.DISTINCT_ID.toString(), distinctId);
        return properties;
    }

    public String getLibVersion() {
        return LIB_VERSION;
    }

    public String getApiVersion() {
        return API_VERSION;
    }

    public String getOriginalPlatform() {
        return PLATFORM;
    }

    public String getDistinctId() {
        return distinctId;
    }
}
