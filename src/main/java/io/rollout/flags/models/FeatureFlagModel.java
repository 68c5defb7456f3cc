/*
 * Holds a flag name, set only by the constructor.
 */
package io.rollout.flags.models;

public class FeatureFlagModel {
    private String name;

    public FeatureFlagModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
