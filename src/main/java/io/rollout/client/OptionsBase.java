/*
 * Holds the fetch interval, the optional roxy URL, the fetched handler and the impression notifier
 * that the caller hands to setup. The getters return them exactly as given.
 */
package io.rollout.client;

import java.net.URL;

/**
 * The caller's SDK options. The fields are set only by the constructor; a roxy URL turns on roxy
 * mode.
 */
public class OptionsBase {

    /**
     * In seconds; no range is checked.
     */
    private final long fetchIntervalInSeconds;
    /**
     * Null keeps roxy mode off.
     */
    private final URL roxyURL;
    /**
     * No null check is made.
     */
    private final ConfigurationFetchedHandler configurationFetchedHandler;
    /**
     * Can be null; MergedImpressionNotifier skips a null notifier.
     */
    private final ImpressionNotifier impressionNotifier;

    public OptionsBase(long fetchIntervalInSeconds,
                       URL roxyURL,
                       ConfigurationFetchedHandler configurationFetchedHandler,
                       ImpressionNotifier impressionNotifier) {
        this.fetchIntervalInSeconds = fetchIntervalInSeconds;
        this.roxyURL = roxyURL;
        this.configurationFetchedHandler = configurationFetchedHandler;
        this.impressionNotifier = impressionNotifier;
    }

    public long getFetchIntervalInSeconds() {
        return fetchIntervalInSeconds;
    }

    public URL getRoxyURL() {
        return roxyURL;
    }

    public ConfigurationFetchedHandler getConfigurationFetchedHandler() {
        return configurationFetchedHandler;
    }

    public ImpressionNotifier getImpressionNotifier() {
        return impressionNotifier;
    }
}
