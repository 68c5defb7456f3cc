/*
 * Holds one impression as an immutable analytics event of type IMPRESSION: the time, the distinct
 * id, the flag name and value, and the experiment's id and version. Instances come only from the
 * nested Builder. Each of its setters returns the builder so that calls can chain, and build
 * passes the fields to the private constructor. Fields that are never set stay 0 or null, because
 * build checks nothing.
 */
package io.rollout.analytics;

/**
 * Analytics event for one flag value reported under an experiment.
 */
public class ImpressionEvent extends AnalyticsEvent {
    /**
     * Epoch milliseconds; MergedImpressionNotifier sets it from System.currentTimeMillis().
     */
    private final long time;
    private final String distinctId;
    /**
     * The flag's full name, such as demo.newCheckout.
     */
    private final String flag;
    private final String value;
    private final String experimentId;
    /**
     * MergedImpressionNotifier always sets this to "0".
     */
    private final String experimentVersion;

    /**
     * Private, so the Builder is the only way to make an event.
     */
    private ImpressionEvent(long time, String distinctId, String flag, String value,
                            String experimentId, String experimentVersion) {
        super("IMPRESSION");
        this.time = time;
        this.distinctId = distinctId;
        this.flag = flag;
        this.value = value;
        this.experimentId = experimentId;
        this.experimentVersion = experimentVersion;
    }

    public long getTime() {
        return time;
    }

    public String getDistinctId() {
        return distinctId;
    }

    public String getFlag() {
        return flag;
    }

    public String getValue() {
        return value;
    }

    public String getExperimentId() {
        return experimentId;
    }

    public String getExperimentVersion() {
        return experimentVersion;
    }

    public static class Builder {
        private long time;
        private String distinctId;
        private String flag;
        private String value;
        private String experimentId;
        private String experimentVersion;

        public Builder withTime(long time) {
            this.time = time;
            return this;
        }

        public Builder withDistinctId(String distinctId) {
            this.distinctId = distinctId;
            return this;
        }

        public Builder withFlag(String flag) {
            this.flag = flag;
            return this;
        }

        public Builder withValue(String value) {
            this.value = value;
            return this;
        }

        public Builder withExperimentId(String experimentId) {
            this.experimentId = experimentId;
            return this;
        }

        public Builder withExperimentVersion(String experimentVersion) {
            this.experimentVersion = experimentVersion;
            return this;
        }

        /**
         * A builder can be reused: each call makes a new event from the builder's current fields.
         */
        public ImpressionEvent build() {
            return new ImpressionEvent(time, distinctId, flag, value, experimentId, experimentVersion);
        }
    }
}
