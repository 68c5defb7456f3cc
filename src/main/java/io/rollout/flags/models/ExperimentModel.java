/*
 * Holds one experiment's name, id, optional deployment configuration, feature-flag list, archived
 * and sticky flags, label set and stickiness property as plain fields set only in the constructor.
 * The getters return the stored list and set themselves, so a caller that changes them changes the
 * model.
 */
package io.rollout.flags.models;

import java.util.List;
import java.util.Set;

public class ExperimentModel {

    private String name;
    private DeploymentConfiguration deploymentConfiguration;
    private List<FeatureFlagModel> featureFlags;
    private String id;
    private boolean archived;
    private boolean sticky;
    private Set<String> labels;
    private String stickinessProperty;


    /**
     * No argument is checked. ExperimentModelBuilder passes a null deploymentConfiguration when
     * the JSON has none, and its field path passes any value never set as null or false.
     */
    public ExperimentModel(String name, DeploymentConfiguration deploymentConfiguration, List<FeatureFlagModel> featureFlags,
                           String id, boolean archived, boolean sticky, Set<String> labels, String stickinessProperty) {
        this.name = name;
        this.deploymentConfiguration = deploymentConfiguration;
        this.featureFlags = featureFlags;
        this.id = id;
        this.archived = archived;
        this.sticky = sticky;
        this.labels = labels;
        this.stickinessProperty = stickinessProperty;
    }

    public String getName() {
        return name;
    }

    public DeploymentConfiguration getDeploymentConfiguration() {
        return deploymentConfiguration;
    }

    public List<FeatureFlagModel> getFeatureFlags() {
        return featureFlags;
    }

    public String getId() {
        return id;
    }

    public boolean isArchived() {
        return archived;
    }

    public boolean isSticky() {
        return sticky;
    }

    public Set<String> getLabels() {
        return labels;
    }

    public String getStickinessProperty() {
        return stickinessProperty;
    }
}
