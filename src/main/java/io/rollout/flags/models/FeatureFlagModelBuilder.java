/*
 * Fluent builder; an unset name builds a FeatureFlagModel whose name is null.
 */
package io.rollout.flags.models;

public class FeatureFlagModelBuilder {
    private String name;

    public FeatureFlagModelBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public FeatureFlagModel build() {
        return new FeatureFlagModel(name);
    }
}
