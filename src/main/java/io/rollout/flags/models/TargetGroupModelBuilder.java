/*
 * Builds a TargetGroupModel from a JSON string, a JSONObject, or a condition and id given through
 * the with-methods, checked in that order. Any JSON input therefore overrides the individual
 * fields.
 */
package io.rollout.flags.models;

import org.json.JSONException;
import org.json.JSONObject;

public class TargetGroupModelBuilder {
    private String condition;
    private String id;
    private JSONObject jsonObject;
    private String jsonString;

    public TargetGroupModelBuilder withJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
        return this;
    }

    public TargetGroupModelBuilder withJsonString(String jsonString) {
        this.jsonString = jsonString;
        return this;
    }

    public TargetGroupModelBuilder withCondition(String condition) {
        this.condition = condition;
        return this;
    }

    public TargetGroupModelBuilder withId(String id) {
        this.id = id;
        return this;
    }

    private TargetGroupModel buildFromJson() throws JSONException {
        // Unlike the field path, which accepts nulls, JSON input must contain both keys. For
        // example, {"condition":"a"} throws IllegalArgumentException.
        if (jsonObject.has("condition") && jsonObject.has("_id")) {
            return new TargetGroupModel(jsonObject.getString("condition"), jsonObject.getString("_id"));
        }
        throw new IllegalArgumentException("Target group should have a condition and _id");
    }

    public TargetGroupModel build() throws JSONException {
        TargetGroupModel result;
        // An empty string skips parsing and falls back to the JSONObject or the fields.
        if (jsonString != null && !jsonString.isEmpty()) {
            jsonObject = new JSONObject(jsonString);
            result = buildFromJson();
        } else if (jsonObject != null) {
            result = buildFromJson();
        } else {
            result = new TargetGroupModel(condition, id);
        }
        return result;

    }
}
