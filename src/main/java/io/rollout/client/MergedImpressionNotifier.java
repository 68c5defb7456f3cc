/*
 * Sits between the SDK and the caller's impression notifier. The caller's notifier, when one is
 * set, sees every impression first. Then, only if analytics is present, roxy mode is off,
 * rox.internal.analytics is enabled and the impression carries an experiment model, the impression
 * is turned into an ImpressionEvent and reported. The event's distinct id comes from the
 * experiment's stickiness property, evaluated on the impression's context, and otherwise from the
 * device.
 */
package io.rollout.client;

import io.rollout.analytics.Analytics;
import io.rollout.analytics.ImpressionEvent;
import io.rollout.flags.Impression;
import io.rollout.flags.InternalFlags;
import io.rollout.flags.models.ExperimentModel;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.CustomProperty;
import io.rollout.reporting.DeviceProperties;

/**
 * Passes each impression to the caller's notifier, then reports it to analytics when it belongs
 * to an experiment.
 */
class MergedImpressionNotifier implements ImpressionNotifier {
    /**
     * May be null, in which case only the analytics path runs.
     */
    private final ImpressionNotifier impressionNotifier;
    private final DeviceProperties deviceProperties;
    private final Analytics analytics;
    private final InternalFlags internalFlags;
    private final boolean roxyMode;
    private final CustomPropertiesRepository customPropertiesRepository;

    MergedImpressionNotifier(ImpressionNotifier impressionNotifier, DeviceProperties deviceProperties,
                             Analytics analytics, InternalFlags internalFlags, boolean roxyMode,
                             CustomPropertiesRepository customPropertiesRepository) {
        this.impressionNotifier = impressionNotifier;
        this.deviceProperties = deviceProperties;
        this.analytics = analytics;
        this.internalFlags = internalFlags;
        this.roxyMode = roxyMode;
        this.customPropertiesRepository = customPropertiesRepository;
    }

    @Override
    public void onImpression(Impression impression) {
        if (impressionNotifier != null) {
            // The caller is notified even when analytics reporting is skipped below.
            impressionNotifier.onImpression(impression);
        }

        // Analytics is off in roxy mode, and otherwise until the internal flag enables it.
        ExperimentModel model = impression.getExperimentModel();
        // Because the conditions are tested in this order, internalFlags is consulted only when
        // analytics is set and roxy mode is off.
        if (analytics == null || roxyMode || !internalFlags.isEnabled("rox.internal.analytics") || model == null) {
            return;
        }

        // The time is taken when the impression is handled, not when it was evaluated.
        analytics.report(new ImpressionEvent.Builder()
                .withTime(System.currentTimeMillis())
                .withFlag(impression.getValue().getName())
                .withValue(impression.getValue().getValue())
                .withExperimentId(model.getId())
                .withExperimentVersion("0")
                .withDistinctId(getDistinctId(model, impression))
                .build());
    }

    /**
     * The value of the experiment's stickiness property for the impression's context, else the
     * device's distinct id.
     */
    private String getDistinctId(ExperimentModel model, Impression impression) {
        // For example, with stickiness property userId set to user-42, the distinct id is user-42.
        // An unknown property name, a null property name or a null value falls back to the
        // device's distinct id.
        String propertyName = model.getStickinessProperty();
        if (propertyName != null) {
            CustomProperty<?> property = customPropertiesRepository.getCustomProperty(propertyName);
            if (property != null) {
                Object value = property.getValue(impression.getContext());
                if (value != null) {
                    return value.toString();
                }
            }
        }
        return deviceProperties.getDistinctId();
    }
}
