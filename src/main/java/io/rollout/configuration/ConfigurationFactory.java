package io.rollout.configuration;

import io.rollout.flags.models.ExperimentModel;
import io.rollout.flags.models.ExperimentModelBuilder;
import io.rollout.flags.models.TargetGroupModel;
import io.rollout.flags.models.TargetGroupModelBuilder;
import io.rollout.remoteconfiguration.RemoteConfigurationModel;
import io.rollout.security.SignatureVerifier;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a Configuration from a configuration document:
 * {"application", "signed_date", "data", "signature"}, where data is the JSON text of
 * {"experiments", "targetGroups", "remoteVariables"} and the signature covers that text.
 */
public class ConfigurationFactory {
    private SignatureVerifier signatureVerifier;
    private String roxKey;

    public ConfigurationFactory(SignatureVerifier signatureVerifier, String roxKey) {
        this.signatureVerifier = signatureVerifier;
        this.roxKey = roxKey;
    }

    /**
     * With verify set, a bad signature throws SecurityException and a document for another
     * application throws IllegalArgumentException. Missing keys or malformed JSON throw
     * JSONException; the experiment and target group builders may throw their own exceptions.
     */
    public Configuration build(JSONObject document, boolean verify) throws JSONException {
        // The signature is checked over this exact text before it is parsed. Parsing and
        // re-serialising could change the text.
        String data = document.getString("data");
        if (verify) {
            // signature and application are required only when verify is set; missing either
            // throws JSONException.
            if (!signatureVerifier.verify(data, document.getString("signature"))) {
                throw new SecurityException("Configuration signature verification failed");
            }
            String application = document.getString("application");
            // A null roxKey never matches, so verified documents fail with a null key. Roxy mode
            // turns verify off and skips this check.
            if (!application.equals(roxKey)) {
                throw new IllegalArgumentException("Configuration is for another application: " + application);
            }
        }
        // signed_date is required even without verify.
        Date signedDate = new Date(document.getLong("signed_date"));

        JSONObject dataJson = new JSONObject(data);

        List<ExperimentModel> experiments = new ArrayList<ExperimentModel>();
        // All three arrays are required; an empty array gives an empty list.
        JSONArray experimentsJson = dataJson.getJSONArray("experiments");
        for (int i = 0; i < experimentsJson.length(); i++) {
            // A bad entry fails the whole build; no partial Configuration is returned.
            experiments.add(new ExperimentModelBuilder().withJsonObject(experimentsJson.getJSONObject(i)).build());
        }

        List<TargetGroupModel> targetGroups = new ArrayList<TargetGroupModel>();
        JSONArray targetGroupsJson = dataJson.getJSONArray("targetGroups");
        for (int i = 0; i < targetGroupsJson.length(); i++) {
            targetGroups.add(new TargetGroupModelBuilder().withJsonObject(targetGroupsJson.getJSONObject(i)).build());
        }

        List<RemoteConfigurationModel> remoteVariables = new ArrayList<RemoteConfigurationModel>();
        JSONArray remoteVariablesJson = dataJson.getJSONArray("remoteVariables");
        for (int i = 0; i < remoteVariablesJson.length(); i++) {
            JSONObject remoteVariable = remoteVariablesJson.getJSONObject(i);
            // Both name and condition must be present as strings.
            remoteVariables.add(new RemoteConfigurationModel(remoteVariable.getString("name"),
                    remoteVariable.getString("condition")));
        }

        return new Configuration(experiments, targetGroups, remoteVariables, signedDate);
    }
}
