/*
 * Factory that DynamicAPI calls only when a requested name is not yet in a repository. DynamicAPI
 * registers each created object under that name, so later lookups find it instead of calling here
 * again.
 */
package io.rollout.client;

import io.rollout.flags.BaseFlag;
import io.rollout.flags.BaseVariant;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;

/**
 * Creates the flags and remote configurations that DynamicAPI declares on demand
 */
public interface EntitiesProvider {
    BaseFlag createFlag(boolean defaultValue);

    BaseVariant createVariant(String defaultValue, String[] options);

    RemoteConfigurationBase<Boolean> createRemoteConfigurationBool(boolean defaultValue);

    /**
     * Takes a boxed Integer; DynamicAPI passes its int default, which is autoboxed.
     */
    RemoteConfigurationBase<Integer> createRemoteConfigurationInt(Integer defaultValue);

    RemoteConfigurationBase<Double> createRemoteConfigurationDouble(Double defaultValue);

    RemoteConfigurationBase<String> createRemoteConfigurationString(String defaultValue);
}
