/*
 * Tests the experiment and target-group model builders on JSON input. experimentJson supplies
 * every key an experiment requires. The tests check that parsed JSON overrides earlier with-calls
 * and that the optional sticky and labels keys get defaults. A missing required key fails with
 * JSONException for experiments but with IllegalArgumentException for target groups.
 */
package io.rollout.flags.models;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ModelBuildersTest {

    /**
     * archived true and stickinessProperty "uid" differ from typical defaults, so the assertions
     * prove they were parsed; sticky and labels are left out on purpose.
     */
    private static JSONObject experimentJson() {
        return new JSONObject().put("_id", "e1").put("name", "exp").put("archived", true)
                .put("stickinessProperty", "uid")
                .put("featureFlags", Arrays.asList(new JSONObject().put("name", "ns.a"), new JSONObject().put("name", "ns.b")))
                .put("deploymentConfiguration", new JSONObject().put("condition", "true"));
    }

    @Test
    public void experimentFromJsonWinsOverWithValuesAndDefaultsOptionalKeys() {
        // The id, sticky and labels set here are all replaced by the JSON: the id becomes "e1",
        // sticky false and labels empty.
        ExperimentModel model = new ExperimentModelBuilder().withId("other").withSticky(true)
                .withLabels(Collections.singleton("x")).withJsonString(experimentJson().toString()).build();
        assertEquals("e1", model.getId());
        assertEquals("exp", model.getName());
        assertTrue(model.isArchived());
        assertEquals("uid", model.getStickinessProperty());
        assertEquals("true", model.getDeploymentConfiguration().getCondition());
        assertEquals(2, model.getFeatureFlags().size());
        assertEquals("ns.b", model.getFeatureFlags().get(1).getName());
        assertFalse(model.isSticky());
        assertTrue(model.getLabels().isEmpty());

        // With the optional keys present, sticky is read as true and the labels array becomes a
        // set.
        JSONObject withOptional = experimentJson().put("sticky", true).put("labels", Arrays.asList("l1", "l2"));
        model = new ExperimentModelBuilder().withJsonObject(withOptional).build();
        assertTrue(model.isSticky());
        assertEquals(new HashSet<>(Arrays.asList("l1", "l2")), model.getLabels());
    }

    @Test
    public void experimentMissingRequiredKeyThrowsJSONException() {
        // Removes one required key at a time from an otherwise complete experiment.
        for (String key : new String[]{"_id", "stickinessProperty", "featureFlags", "archived", "name"}) {
            JSONObject json = experimentJson();
            json.remove(key);
            try {
                new ExperimentModelBuilder().withJsonString(json.toString()).build();
                fail("missing " + key);
            } catch (JSONException expected) {
            }
        }
    }

    @Test
    public void targetGroupMissingKeyThrowsIllegalArgumentException() {
        TargetGroupModel model = new TargetGroupModelBuilder()
                .withJsonString("{\"_id\": \"tg\", \"condition\": \"true\"}").build();
        assertEquals("tg", model.getId());
        assertEquals("true", model.getCondition());
        // Each string lacks exactly one of the two keys.
        for (String json : new String[]{"{\"condition\": \"true\"}", "{\"_id\": \"tg\"}"}) {
            try {
                new TargetGroupModelBuilder().withJsonString(json).build();
                fail(json);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
