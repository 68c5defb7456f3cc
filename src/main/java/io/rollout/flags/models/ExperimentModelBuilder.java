/*
 * Creates ExperimentModel instances either from JSON or from values given through the chained
 * with-methods. build picks its source in a fixed order: a non-empty JSON string first, then a
 * JSONObject, and the individual fields only when neither is present. When JSON is used, every
 * field set by a with-method is ignored, and a missing required key raises JSONException from the
 * org.json getters.
 */
package io.rollout.flags.models;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentModelBuilder {

    private String name;
    private DeploymentConfiguration deploymentConfiguration;
    private List<FeatureFlagModel> featureFlags;
    private String id;
    private boolean archived;
    private boolean sticky;
    private Set<String> labels;
    private String stickinessProperty;
    private JSONObject jsonObject;
    private String jsonString;

    public ExperimentModelBuilder withJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
        return this;
    }

    public ExperimentModelBuilder withJsonString(String jsonString) {
        this.jsonString = jsonString;
        return this;
    }

    public ExperimentModelBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public ExperimentModelBuilder withDeploymentConfiguration(DeploymentConfiguration deploymentConfiguration) {
        this.deploymentConfiguration = deploymentConfiguration;
        return this;
    }

    public ExperimentModelBuilder withFeatureFlags(List<FeatureFlagModel> featureFlags) {
        this.featureFlags = featureFlags;
        return this;
    }

    public ExperimentModelBuilder withId(String id) {
        this.id = id;
        return this;
    }

    public ExperimentModelBuilder withArchived(boolean archived) {
        this.archived = archived;
        return this;
    }

    public ExperimentModelBuilder withSticky(boolean sticky) {
        this.sticky = sticky;
        return this;
    }

    public ExperimentModelBuilder withLabels(Set<String> labels) {
        this.labels = labels;
        return this;
    }

    public ExperimentModelBuilder withStickinessProperty(String stickinessProperty) {
        this.stickinessProperty = stickinessProperty;
        return this;
    }


    /**
     * Reads deploymentConfiguration (optional, keeping only its condition string), featureFlags
     * (required, keeping only each entry's name), archived, stickinessProperty, name and _id (all
     * required), sticky (defaults to false) and labels (defaults to an empty set).
     */
    private ExperimentModel buildFromJson() throws JSONException {

        DeploymentConfiguration deploymentConfiguration = null;

        if (jsonObject.has("deploymentConfiguration")) {
            deploymentConfiguration = new DeploymentConfigurationBuilder()
                    .withCondition(jsonObject.getJSONObject("deploymentConfiguration").getString("condition"))
                    .build();
        }

        // One builder serves every array entry, with withName called again before each build.
        FeatureFlagModelBuilder ffBuilder = new FeatureFlagModelBuilder();
        JSONArray jsonFeatureFlagsArray = jsonObject.getJSONArray("featureFlags");
        List<FeatureFlagModel> featureFlags = new ArrayList<FeatureFlagModel>();

        for (int i = 0; i < jsonFeatureFlagsArray.length(); ++i) {
            // The cast throws ClassCastException rather than JSONException if an entry is not a
            // JSON object.
            JSONObject currentObject = (JSONObject) jsonFeatureFlagsArray.get(i);
            FeatureFlagModel ff = ffBuilder
                    .withName(currentObject.getString("name"))
                    .build();
            featureFlags.add(ff);
        }

        boolean archived = jsonObject.getBoolean("archived");
        boolean sticky = jsonObject.has("sticky") ? jsonObject.getBoolean("sticky") : false;

        // Always a non-null set on this path, unlike the field path, where labels stay null unless
        // withLabels was called.
        Set<String> labelsSet = new HashSet<String>();
        if (jsonObject.has("labels")) {
            JSONArray labelsArray = jsonObject.getJSONArray("labels");

            for (int i = 0; i < labelsArray.length(); i++) {
                labelsSet.add(labelsArray.getString(i));
            }
        }

        // Required even when sticky is false, so JSON without this key fails here with
        // JSONException.
        String stickinessProperty = jsonObject.getString("stickinessProperty");
        return new ExperimentModel(jsonObject.getString("name"), deploymentConfiguration, featureFlags, jsonObject.getString("_id"), archived, sticky, labelsSet, stickinessProperty);

    }

    public ExperimentModel build() throws JSONException {
        ExperimentModel result;
        // An empty string skips parsing and falls through to the JSONObject or field path. A
        // successful parse overwrites any jsonObject set earlier.
        if (jsonString != null && !jsonString.isEmpty()) {
            jsonObject = new JSONObject(jsonString);
            result = buildFromJson();
        } else if (jsonObject != null) {
            result = buildFromJson();
        } else {
            // For example, new ExperimentModelBuilder().withName("x").build() yields name "x",
            // archived and sticky false, and null id, configuration, flags, labels and stickiness
            // property.
            result = new ExperimentModel(name, deploymentConfiguration, featureFlags, id, archived, sticky, labels, stickinessProperty);
        }
        return result;

    }
}
