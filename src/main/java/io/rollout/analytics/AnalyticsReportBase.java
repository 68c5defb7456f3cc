/*
 * Carries the four fields common to every analytics report: analytics version, key, SDK version
 * and platform. Instances come only from the Builder, which rejects any null field. They compare
 * and hash by all four values, so they can sit inside AnalyticsReport's own equals and hashCode.
 */
package io.rollout.analytics;

import com.google.common.base.Preconditions;

/**
 * Base information that we will store to each metric
 */
public class AnalyticsReportBase {
    private final String analyticsVersion;
    private final String rolloutKey;
    private final String sdkVersion;
    private final String platform;

    /**
     * All four parameters are Strings, so the compiler won't catch swapped arguments. build passes
     * them in exactly this order, with the version first.
     */
    private AnalyticsReportBase(String version, String rolloutKey, String sdkVersion, String platform) {
        this.rolloutKey = rolloutKey;
        this.sdkVersion = sdkVersion;
        this.platform = platform;
        this.analyticsVersion = version;
    }

    public String getAnalyticsVersion() {
        return analyticsVersion;
    }

    public String getRolloutKey() {
        return rolloutKey;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getPlatform() {
        return platform;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AnalyticsReportBase that = (AnalyticsReportBase) o;

        // Each field is compared null-safely: two nulls are equal, but a null and a value are not.
        if (rolloutKey != null ? !rolloutKey.equals(that.rolloutKey) : that.rolloutKey != null) return false;
        if (analyticsVersion != null ? !analyticsVersion.equals(that.analyticsVersion) : that.analyticsVersion != null)
            return false;
        if (sdkVersion != null ? !sdkVersion.equals(that.sdkVersion) : that.sdkVersion != null) return false;
        if (platform != null) {
            return platform.equals(that.platform);
        } else return that.platform == null;
    }

    @Override
    public int hashCode() {
        // Combines the fields in the same order with the usual 31 multiplier, and any null field
        // contributes 0.
        int result = rolloutKey != null ? rolloutKey.hashCode() : 0;
        result = 31 * result + (analyticsVersion != null ? analyticsVersion.hashCode() : 0);
        result = 31 * result + (sdkVersion != null ? sdkVersion.hashCode() : 0);
        result = 31 * result + (platform != null ? platform.hashCode() : 0);
        return result;
    }

    /**
     * Collects fields in any order; nothing is checked until build.
     */
    public static class Builder {
        private String analyticsVersion;
        private String rolloutKey;
        private String sdkVersion;
        private String platform;


        public Builder withVersion(String version) {
            this.analyticsVersion = version;
            return this;
        }

        public Builder withRolloutKey(String rolloutKey) {
            this.rolloutKey = rolloutKey;
            return this;
        }

        public Builder withSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Builder withPlatform(String platform) {
            this.platform = platform;
            return this;
        }

        /**
         * Copies all four fields from an existing base, so later with calls can override some of
         * them before build.
         */
        public Builder like(AnalyticsReportBase base) {
            this.platform = base.getPlatform();
            this.sdkVersion = base.getSdkVersion();
            this.rolloutKey = base.getRolloutKey();
            this.analyticsVersion = base.getAnalyticsVersion();
            return this;
        }

        /**
         * Throws NullPointerException with the given message for the first missing field. Fields
         * are checked in the order version, key, platform, SDK version.
         */
        public AnalyticsReportBase build() {
            Preconditions.checkNotNull(analyticsVersion, "Analytics version shouldn't be null");
            Preconditions.checkNotNull(rolloutKey, "Rollout Key shouldn't be null");
            Preconditions.checkNotNull(platform, "Platform shouldn't be null");
            Preconditions.checkNotNull(sdkVersion, "Sdk version shouldn't be null");
            return new AnalyticsReportBase(analyticsVersion, rolloutKey, sdkVersion, platform);
        }
    }
}
