package io.rollout.configuration;

import io.rollout.client.Settings;
import io.rollout.hashing.MD5;
import io.rollout.reporting.DeviceProperties;

/**
 * Identifies this build of the SDK for a key: the MD5 of key|platform|lib version|api version.
 * A null key, as in roxy mode, is hashed as "null".
 */
public class BUID {

    private final String value;

    public BUID(DeviceProperties deviceProperties, Settings settings) {
        // String concatenation turns a null part into "null". Key "k" hashes
        // "k|<platform>|<lib>|<api>", so changing the order or the separator changes every BUID.
        this.value = MD5.hash(settings.getRoxKey()
                + "|" + deviceProperties.getOriginalPlatform()
                + "|" + deviceProperties.getLibVersion()
                + "|" + deviceProperties.getApiVersion());
    }

    public String getValue() {
        return value;
    }
}
