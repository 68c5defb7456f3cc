/*
 * Reads flag and remote configuration values by name, declaring a missing entry the first time it
 * is asked for. Each getter looks the name up in the shared repository. When the name is absent,
 * it asks the EntitiesProvider for a new entity built from the caller's default and registers it
 * under that name. It then evaluates the entry through DynamicFlags or
 * DynamicRemoteConfigurations. If a name is already registered with a different kind or type, the
 * getter returns the caller's default without evaluating.
 */
package io.rollout.client;

import io.rollout.context.Context;
import io.rollout.flags.BaseFlag;
import io.rollout.flags.BaseVariant;
import io.rollout.flags.DynamicFlags;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.remoteconfiguration.DynamicRemoteConfigurations;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.remoteconfiguration.RemoteConfigurationRepository;

/**
 * Dynamic API exposes method to declare and interact with flags without uploading a container.
 * An instance of this class can be received by Core.dynamicAPI(entities) method
 */
public class DynamicAPI {

    private final FeatureFlagsRepository featureFlagsRepository;
    private final RemoteConfigurationRepository remoteConfigurationRepository;
    /**
     * Used only when a lookup misses; the entity it returns is stored, so later lookups for that
     * name find it.
     */
    private EntitiesProvider entitiesProvider;
    private final DynamicFlags dynamicFlags;
    private final DynamicRemoteConfigurations dynamicRemoteConfigurations;

    public DynamicAPI(FeatureFlagsRepository featureFlagsRepository,
                      RemoteConfigurationRepository remoteVariablesRepository,
                      EntitiesProvider entities) {
        this.featureFlagsRepository = featureFlagsRepository;
        this.remoteConfigurationRepository = remoteVariablesRepository;
        this.entitiesProvider = entities;
        dynamicFlags = new DynamicFlags();
        dynamicRemoteConfigurations = new DynamicRemoteConfigurations();
    }

    public boolean isEnabled(String flagName, boolean defaultValue, Context context) {
        // Only the first call creates the flag, so a later call with a different default leaves
        // the stored flag as it was; the new default is still passed to dynamicIsEnabled. If the
        // name holds a variant that is not a BaseFlag, the default is returned, for example true
        // for isEnabled("x", true, ctx).
        BaseVariant variant = featureFlagsRepository.getFeatureFlagByName(flagName);

        if (variant == null) {
            variant = entitiesProvider.createFlag(defaultValue);
            featureFlagsRepository.addFeatureFlag(variant, flagName);
        }

        if (!(variant instanceof BaseFlag)) {
            return defaultValue;
        }
        return dynamicFlags.dynamicIsEnabled((BaseFlag)variant, defaultValue, context);
    }

    public String value(String flagName, String defaultValue, Context context) {
        // Passes an empty options array, so a variant created here has no options listed.
        return value(flagName, defaultValue, new String[] {}, context);
    }

    public String value(String flagName, String defaultValue, String[] options, Context context) {
        BaseVariant variant = featureFlagsRepository.getFeatureFlagByName(flagName);

        if (variant == null) {
            variant = entitiesProvider.createVariant(defaultValue, options);
            featureFlagsRepository.addFeatureFlag(variant, flagName);
        }

        return variant instanceof BaseVariant ? dynamicFlags.dynamicVariant(variant, defaultValue, context) : defaultValue;
    }

    public boolean getBool(String name, boolean defaultValue) {
        RemoteConfigurationBase variable = remoteConfigurationRepository.getRemoteVariableByName(name);
        if (variable == null) {
            variable = entitiesProvider.createRemoteConfigurationBool(defaultValue);
            remoteConfigurationRepository.addRemoteVariable(variable, name);
        }
        // If the name was first registered with another type, the default is returned without
        // evaluation. For example, getInt("n", 5) after getString("n", "a") returns 5, because "n"
        // holds a STRING variable.
        return variable.getType() == RemoteConfigurationBase.Type.BOOL ?
                dynamicRemoteConfigurations.dynamicBoolean(variable, defaultValue) : defaultValue;
    }

    public String getString(String name, String defaultValue) {
        RemoteConfigurationBase variable = remoteConfigurationRepository.getRemoteVariableByName(name);
        if (variable == null) {
            variable = entitiesProvider.createRemoteConfigurationString(defaultValue);
            remoteConfigurationRepository.addRemoteVariable(variable, name);
        }
        return variable.getType() == RemoteConfigurationBase.Type.STRING ?
                dynamicRemoteConfigurations.dynamicString(variable, defaultValue) : defaultValue;
    }

    public int getInt(String name, int defaultValue) {
        RemoteConfigurationBase variable = remoteConfigurationRepository.getRemoteVariableByName(name);
        if (variable == null) {
            variable = entitiesProvider.createRemoteConfigurationInt(defaultValue);
            remoteConfigurationRepository.addRemoteVariable(variable, name);
        }
        return variable.getType() == RemoteConfigurationBase.Type.INT ?
                dynamicRemoteConfigurations.dynamicInt(variable, defaultValue) : defaultValue;
    }

    public double getDouble(String name, double defaultValue) {
        RemoteConfigurationBase variable = remoteConfigurationRepository.getRemoteVariableByName(name);
        if (variable == null) {
            variable = entitiesProvider.createRemoteConfigurationDouble(defaultValue);
            remoteConfigurationRepository.addRemoteVariable(variable, name);
        }
        return variable.getType() == RemoteConfigurationBase.Type.DOUBLE ?
                dynamicRemoteConfigurations.dynamicDouble(variable, defaultValue) : defaultValue;
    }
}
