/*
 * Holds a condition string and an id, set only in the constructor; either may be null.
 */
package io.rollout.flags.models;

public class TargetGroupModel {
    private String condition;
    private String id;

    public String getCondition() {
        return condition;
    }

    public String getId() {
        return id;
    }

    public TargetGroupModel(String condition, String id) {
        this.condition = condition;
        this.id = id;
    }
}
