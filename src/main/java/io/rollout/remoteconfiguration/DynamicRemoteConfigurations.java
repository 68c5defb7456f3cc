package io.rollout.remoteconfiguration;

/**
 * Each method returns the variable's value only if it came from a condition. Otherwise it returns
 * the caller's default, not the variable's own default.
 */
public class DynamicRemoteConfigurations {

    public DynamicRemoteConfigurations() {
    }

    public boolean dynamicBoolean(RemoteConfigurationBase<Boolean> remoteVariable, boolean defaultValue) {
        // getValue must run first because it sets isExperimenting; reading the flag earlier would
        // describe the previous evaluation.
        Boolean value = remoteVariable.getValue();
        return remoteVariable.isExperimenting() ? value : defaultValue;
    }

    public String dynamicString(RemoteConfigurationBase<String> remoteVariable, String defaultValue) {
        String value = remoteVariable.getValue();
        return remoteVariable.isExperimenting() ? value : defaultValue;
    }

    public int dynamicInt(RemoteConfigurationBase<Integer> remoteVariable, int defaultValue) {
        Integer value = remoteVariable.getValue();
        // When experimenting, getValue never returns null, so value is unboxed only when it holds
        // a converted result.
        return remoteVariable.isExperimenting() ? value : defaultValue;
    }

    public double dynamicDouble(RemoteConfigurationBase<Double> remoteVariable, double defaultValue) {
        Double value = remoteVariable.getValue();
        return remoteVariable.isExperimenting() ? value : defaultValue;
    }
}
