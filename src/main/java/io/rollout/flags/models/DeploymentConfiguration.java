/*
 * Holds a condition string, set only by the constructor.
 */
package io.rollout.flags.models;

public class DeploymentConfiguration {
    private String condition;

    public DeploymentConfiguration(String condition) {
        this.condition = condition;
    }

    public String getCondition() {
        return condition;
    }
}
