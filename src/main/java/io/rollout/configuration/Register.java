/*
 * Reads each field of a container by reflection and hands flag and remote configuration values to
 * their repositories under a qualified name. Fields of any other type are ignored, and
 * clearAllContainers empties both repositories together.
 */
package io.rollout.configuration;

import io.rollout.flags.BaseVariant;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.remoteconfiguration.RemoteConfigurationRepository;

import java.lang.reflect.Field;

/**
 * Adds a container's flag and remote configuration fields to the repositories, named
 * "namespace.fieldName", or just "fieldName" in the root namespace.
 */
public class Register {
    private FeatureFlagsRepository featureFlagsRepository;
    private RemoteConfigurationRepository remoteConfigurationRepository;

    public Register(FeatureFlagsRepository featureFlagsRepository, RemoteConfigurationRepository remoteConfigurationRepository) {
        this.featureFlagsRepository = featureFlagsRepository;
        this.remoteConfigurationRepository = remoteConfigurationRepository;
    }

    public void handleContainer(String namespace, RoxContainer container) {
        // getDeclaredFields covers only fields declared on the container's own class, not
        // inherited ones, and reflection gives them in no fixed order.
        for (Field field : container.getClass().getDeclaredFields()) {
            // Needed so private fields can be read; without it field.get throws
            // IllegalAccessException for them.
            field.setAccessible(true);
            Object value;
            try {
                value = field.get(container);
            } catch (IllegalAccessException e) {
                // The unchecked rethrow stops the loop, so fields registered before the failing
                // one stay in the repositories.
                throw new IllegalStateException(e);
            }
            String name = namespace == null || namespace.isEmpty() ? field.getName() : namespace + "." + field.getName();
            // A null field value fails both instanceof checks and is skipped.
            if (value instanceof BaseVariant) {
                featureFlagsRepository.addFeatureFlag((BaseVariant) value, name);
            } else if (value instanceof RemoteConfigurationBase) {
                remoteConfigurationRepository.addRemoteVariable((RemoteConfigurationBase) value, name);
            }
        }
    }

    public void clearAllContainers() {
        featureFlagsRepository.clearAll();
        remoteConfigurationRepository.clearAll();
    }
}
