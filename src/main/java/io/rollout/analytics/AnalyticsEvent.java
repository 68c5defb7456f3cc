package io.rollout.analytics;

/**
 * Main class for all events
 * anything that extends this class will be considered as analytics events
 */
public abstract class AnalyticsEvent {
    /**
     * Set once by the subclass constructor and never changed.
     */
    private final String type;

    public AnalyticsEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
