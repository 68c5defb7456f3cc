/*
 * Connects experiment definitions to the registered flags. setForExperiments maps each flag name
 * to its experiment, gives matching flags the experiment's condition and strips the condition from
 * every other flag. Flags registered later are configured by a flagAddedEvent listener that uses
 * the same map. Each configured variant also receives the shared parser, the overrides and a
 * private impression pubsub. That pubsub's listener adds experiment details to each impression and
 * forwards it to the ImpressionNotifier. The constructor links the overrides back to this setter.
 */
package io.rollout.flags;

import io.rollout.client.Freeze;
import io.rollout.client.ImpressionNotifier;
import com.google.common.base.Optional;
import io.rollout.context.Context;
import io.rollout.events.Pubsub;
import io.rollout.flags.models.ExperimentModel;
import io.rollout.flags.models.FeatureFlagModel;
import io.rollout.models.Experiment;
import io.rollout.roxx.Parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class FeatureFlagsSetter {
    private FeatureFlagsRepository flagsRepository;
    private FlagOverrides overrides;
    private Parser parser;
    private ImpressionNotifier impressionNotifier;
    private Pubsub<Impression> impressionPubsub;
    private final Pubsub.Listener<BaseVariant> flagAddedListener;
    /**
     * Replaced as a whole by setForExperiments and read by both listeners and by
     * getExperimentValue; empty until experiments arrive.
     */
    ConcurrentHashMap<String, ExperimentModel> experimentsByFlagName = new ConcurrentHashMap();

    public FlagOverrides getOverrides(){
        return overrides;
    }

    public FeatureFlagsSetter(FeatureFlagsRepository flagsRepository, FlagOverrides overrides, Parser parser, Pubsub<BaseVariant> flagsPubsub, final ImpressionNotifier impressionNotifier) {
        this.parser = parser;
        this.flagsRepository = flagsRepository;
        this.overrides = overrides;

        this.overrides.setFlagsSetter(this);
        flagAddedListener = new Pubsub.Listener<BaseVariant>() {
            @Override
            public void onEventReceived(String eventName, BaseVariant flag) {
                // Handles flags added after experiments were set, which setForExperiments could
                // not find in the repository.
                if(experimentsByFlagName != null) {
                    ExperimentModel experimentModel = experimentsByFlagName.get(flag.getName());

                    if(experimentModel != null) {
                        configureVariant(flag, Optional.of(experimentModel.getDeploymentConfiguration().getCondition()));
                    }
                }
            }
        };

        flagsPubsub.addListener(FeatureFlagsRepository.flagAddedEvent, flagAddedListener);

        this.impressionNotifier = impressionNotifier;
        // Owned here and handed to each variant in configureVariant, so impressions from
        // configured variants reach only the listener below.
        impressionPubsub = new Pubsub<>();

        impressionPubsub.addListener(BaseVariant.impressionEvent, new Pubsub.Listener<Impression>() {
            @Override
            public void onEventReceived(String eventName, Impression data) {
                // Without a notifier, impressions are dropped.
                if (impressionNotifier != null) {
                    Experiment experiment = null;
                    ExperimentModel experimentModel = experimentsByFlagName.get(data.getValue().getName());
                    // A flag with no experiment is still reported, with a null experiment.
                    if (experimentModel != null) {
                        experiment = new Experiment(experimentModel.getName(),
                                experimentModel.getId(),
                                experimentModel.isArchived(),
                                new HashSet<>(experimentModel.getLabels()));
                    }

                    impressionNotifier.onImpression(new Impression(data.getValue(),
                            experiment,
                            data.getContext(), experimentModel));
                }
            }
        });

    }

    private static ConcurrentHashMap<String, ExperimentModel> mapFlagsToExperiments(List<ExperimentModel> experiments) {
        ConcurrentHashMap<String, ExperimentModel> experimentByFlagName = new ConcurrentHashMap<>();

        for(ExperimentModel experimentModel: experiments) {
            for(FeatureFlagModel flagModel: experimentModel.getFeatureFlags()) {
                // If a flag belongs to several experiments, the last experiment in the list wins.
                experimentByFlagName.put(flagModel.getName(), experimentModel);
            }
        }

        return  experimentByFlagName;
    }

    public void setForExperiments(List<ExperimentModel> experiments) {
        List<String> flagsWithConditions = new ArrayList<>();

        ConcurrentHashMap<String, ExperimentModel> experimentByFlagName = mapFlagsToExperiments(experiments);
        // Stored before configuring so the add listener and getExperimentValue see the new set.
        experimentsByFlagName = experimentByFlagName;
        Enumeration<String> experimentFlagsNames = experimentByFlagName.keys();

        while(experimentFlagsNames.hasMoreElements()) {
            String flagName = experimentFlagsNames.nextElement();
            BaseVariant flag = flagsRepository.getFeatureFlagByName(flagName);
            // Flags not yet registered are skipped here and picked up by the add listener once
            // registered.
            if (flag != null) {
                configureVariant(flag, Optional.of(experimentByFlagName.get(flagName).getDeploymentConfiguration().getCondition()));
                flagsWithConditions.add(flagName);
            }
        }
        // Flags tied to no experiment lose any earlier condition and fall back to their overrides
        // or defaults.
        clearConditionsExcept(flagsWithConditions);
    }

    private void clearConditionsExcept(List<String> exceptions) {
        Enumeration<String> flagsWithoutConditions = flagsRepository.getAllFlags().keys();

        while(flagsWithoutConditions.hasMoreElements()) {
            String flagName = flagsWithoutConditions.nextElement();
            BaseVariant flag = flagsRepository.getFeatureFlagByName(flagName);
            if(!exceptions.contains(flagName) && flag != null) {
                // Still calls configureVariant, with an absent condition, so these flags keep
                // overrides and impressions wired.
                configureVariant(flag, Optional.<String>absent());
            }
        }
    }

    public void unfreezeFlags(Collection<BaseVariant> baseVariants, Freeze freeze) {
        for(BaseVariant baseVariant: baseVariants) {
            baseVariant.unfreeze(freeze);
        }
    }

    public void unfreezeFlagWithName(String key) {
        BaseVariant baseVariant = flagsRepository.getFeatureFlagByName(key);
        // Unknown names are ignored.
        if (baseVariant == null) {
            return;
        }
        baseVariant.unfreeze(Freeze.UntilLaunch);
    }

    /**
     * Evaluates an experiment condition by flag name without needing a registered flag. Returns
     * null when the name has no experiment or the condition yields no string.
     */
    public String getExperimentValue(String flagName, Context context) {
        ExperimentModel experimentModel = experimentsByFlagName == null ? null : experimentsByFlagName.get(flagName);
        if (experimentModel == null)
            return null;
        String condition = experimentModel.getDeploymentConfiguration().getCondition();
        return parser.evaluateExpression(condition, context).stringValue();
    }

    /**
     * All four setters are applied together, so even an absent condition leaves the variant with a
     * parser, overrides and the impression pubsub.
     */
    final void configureVariant(BaseVariant baseVariant, Optional<String> condition) {
        baseVariant.setParser(parser);
        baseVariant.setOverrides(overrides);
        baseVariant.setCondition(condition);
        baseVariant.setPubsub(impressionPubsub);
    }
}
