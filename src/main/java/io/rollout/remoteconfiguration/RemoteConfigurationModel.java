/*
 * Pairs a remote variable's name with its condition string. Both fields are final and set only by
 * the constructor.
 */
package io.rollout.remoteconfiguration;

public class RemoteConfigurationModel {
    private final String name;
    private final String condition;

    public RemoteConfigurationModel(String name, String condition) {
        this.name = name;
        this.condition = condition;
    }

    public String getName() {
        return name;
    }

    public String getCondition() {
        return condition;
    }
}
