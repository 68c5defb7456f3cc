/*
 * Bundles a ReportingValue, an Experiment, a Context and an optional ExperimentModel into one
 * record whose values are fixed when it is built. The three-argument constructor passes a null
 * model, so callers of getExperimentModel must handle null.
 */
package io.rollout.flags;

import io.rollout.context.Context;
import io.rollout.flags.models.ExperimentModel;
import io.rollout.models.Experiment;
import io.rollout.models.ReportingValue;

public class Impression {
    private final ReportingValue value;
    private final Experiment experiment;
    private final Context context;
    /**
     * Unlike the other fields this one is not final, but no method here assigns it after
     * construction.
     */
    private ExperimentModel experimentModel;

    public Impression(ReportingValue value, Experiment experiment, Context context) {
        this(value, experiment, context, null);
    }

    public Impression(final ReportingValue value, final Experiment experiment, final Context context, ExperimentModel experimentModel) {
        this.value = value;
        this.experiment = experiment;
        this.context = context;
        this.experimentModel = experimentModel;
    }

    public ReportingValue getValue() {
        return value;
    }

    public Experiment getExperiment() {
        return experiment;
    }

    public Context getContext() {
        return context;
    }

    public ExperimentModel getExperimentModel() {
        return experimentModel;
    }
}
