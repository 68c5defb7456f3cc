/*
 * Holds the result of ConfigurationFactory.build: the experiment, target group and remote variable
 * models, plus the date the document was signed. The getters return the stored lists themselves,
 * not copies, so callers share them.
 */
package io.rollout.configuration;

import io.rollout.flags.models.ExperimentModel;
import io.rollout.flags.models.TargetGroupModel;
import io.rollout.remoteconfiguration.RemoteConfigurationModel;

import java.util.Date;
import java.util.List;

/**
 * One applied configuration: its experiments, target groups, remote variables and signing date.
 */
public class Configuration {
    private List<ExperimentModel> experiments;
    private List<TargetGroupModel> targetGroups;
    private List<RemoteConfigurationModel> remoteVariables;
    /**
     * Built from the document's signed_date, read as epoch milliseconds.
     */
    private Date signedDate;

    /**
     * No checks are made; each list keeps the order of its array in the document.
     */
    public Configuration(List<ExperimentModel> experiments, List<TargetGroupModel> targetGroups,
                         List<RemoteConfigurationModel> remoteVariables, Date signedDate) {
        this.experiments = experiments;
        this.targetGroups = targetGroups;
        this.remoteVariables = remoteVariables;
        this.signedDate = signedDate;
    }

    public List<ExperimentModel> getExperiments() {
        return experiments;
    }

    public List<TargetGroupModel> getTargetGroups() {
        return targetGroups;
    }

    public List<RemoteConfigurationModel> getRemoteVariables() {
        return remoteVariables;
    }

    public Date getSignedDate() {
        return signedDate;
    }
}
