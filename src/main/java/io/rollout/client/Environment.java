/*
 * A fixed set of deployments, each holding five endpoint URLs: server, analytics, cache miss,
 * state and push. They are parsed once when the enum initializes and returned through the
 * IEnvironment getters. A malformed string throws a RuntimeException wrapping the
 * MalformedURLException during initialization, so the enum fails to load rather than holding null
 * URLs.
 */
package io.rollout.client;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * SDKEnvironments
 */
public enum Environment implements IEnvironment {
    /**
     * The constructor arguments come in this order: server, analytics, cache miss, state, push;
     * changing the order swaps endpoints without any error.
     */
    ANDROID_LOCAL("http://10.0.2.2:8557",
            "http://10.0.2.2:8787",
            "https://development-conf.rollout.io",
            "https://development-statestore.rollout.io",
            "http://10.0.2.2:8887/sse"),
    LOCAL("http://127.0.0.1:8557",
            "http://127.0.0.1:8787",
            "https://development-conf.rollout.io",
            "https://development-statestore.rollout.io",
            "http://127.0.0.1:8887/sse"),
    QA("https://qax.rollout.io",
            "https://qaanalytic.rollout.io",
            "https://qa-conf.rollout.io",
            "https://qa-statestore.rollout.io",
            "https://qax-push.rollout.io/sse"),
    PRODUCTION("https://x-api.rollout.io",
            "https://analytic.rollout.io",
            "https://conf.rollout.io",
            "https://statestore.rollout.io",
            "https://push.rollout.io/sse");

    private final URL serverURL;
    private final URL analyticsURL;
    private final URL cacheMissURL;
    private final URL stateURL;
    private final URL pushURL;

    private Environment(String serverURLString,
                        String analyticsURLString,
                        String cacheMissURLString,
                        String stateURLString,
                        String pushURLString) {
        // The locals start as null only to satisfy the compiler; each is set in the try block,
        // because the catch always throws.
        URL serverURL = null,
                analyticsURL = null,
                cacheMissURL = null,
                stateURL = null,
                pushURL = null;
        try {
            serverURL = new URL(serverURLString);
            analyticsURL = new URL(analyticsURLString);
            cacheMissURL = new URL(cacheMissURLString);
            stateURL = new URL(stateURLString);
            pushURL = new URL(pushURLString);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        this.serverURL = serverURL;
        this.analyticsURL = analyticsURL;
        this.cacheMissURL = cacheMissURL;
        this.stateURL = stateURL;
        this.pushURL = pushURL;
    }

    @Override
    public final URL getServerURL() {
        return this.serverURL;
    }

    @Override
    public final URL getAnalyticsURL() {
        return this.analyticsURL;
    }

    @Override
    public final URL getCacheMissURL() {
        return this.cacheMissURL;
    }

    @Override
    public final URL getStateURL() {
        return this.stateURL;
    }

    @Override
    public final URL getPushURL() {
        return this.pushURL;
    }

    @Override
    public final String toString() {
        // Formats the constant name followed by its server URL in parentheses.
        return String.format("%s (%s)", this.name(), this.getServerURL());
    }
}
