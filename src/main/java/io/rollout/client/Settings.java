/*
 * Holds the application key, the environment, the cache path and two switches that the caller
 * hands to setup, unchanged after construction.
 */
package io.rollout.client;

/**
 * The caller's SDK settings. The fields are set only by the constructor.
 */
public class Settings {

    /**
     * BUID hashes this value into its identifier; a null key is hashed as the text "null".
     */
    private final String roxKey;
    private final IEnvironment rolloutEnvironment;
    /**
     * The example passes its cache folder here, the same folder that its archives use.
     */
    private final String writableCachePath;
    private final boolean cachingDisabled;
    /**
     * Read through shouldPerformPeriodicFetch rather than an is-prefixed getter.
     */
    private final boolean performPeriodicFetch;

    public Settings(String roxKey,
                    IEnvironment rolloutEnvironment,
                    String writableCachePath,
                    boolean cachingDisabled,
                    boolean performPeriodicFetch) {
        this.roxKey = roxKey;
        this.rolloutEnvironment = rolloutEnvironment;
        this.writableCachePath = writableCachePath;
        this.cachingDisabled = cachingDisabled;
        this.performPeriodicFetch = performPeriodicFetch;
    }

    public String getRoxKey() {
        return roxKey;
    }

    public IEnvironment getRolloutEnvironment() {
        return rolloutEnvironment;
    }

    public String getWritableCachePath() {
        return writableCachePath;
    }

    public boolean isCachingDisabled() {
        return cachingDisabled;
    }

    public boolean shouldPerformPeriodicFetch() {
        return performPeriodicFetch;
    }
}
