/*
 * Fluent builder; each build call returns a new DeploymentConfiguration, with a null condition if
 * withCondition was never called.
 */
package io.rollout.flags.models;

public class DeploymentConfigurationBuilder {
    private String condition;

    public DeploymentConfigurationBuilder withCondition(String condition) {
        this.condition = condition;
        return this;
    }

    public DeploymentConfiguration build() {
        return new DeploymentConfiguration(condition);
    }
}
