/*
 * Holds target groups in a concurrent map keyed by group id, so adding a group with an existing id
 * replaces the earlier one.
 */
package io.rollout.experiments;

import io.rollout.flags.models.TargetGroupModel;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TargetGroupsRepository {

    private ConcurrentHashMap<String, TargetGroupModel> targetGroups = new ConcurrentHashMap<>();

    public void addTargetGroup(TargetGroupModel targetGroup){
        targetGroups.put(targetGroup.getId(), targetGroup);
    }

    public void setTargetGroups(ConcurrentHashMap<String, TargetGroupModel> targetGroups){
        // Swaps in the caller's map itself, so later changes through either reference are seen by
        // both.
        this.targetGroups = targetGroups;
    }

    /**
     * Merges into the current map without clearing it, so groups missing from the list stay.
     */
    public void setTargetGroups(List<TargetGroupModel> targetGroups){
        for (TargetGroupModel targetGroup: targetGroups) {
            this.targetGroups.put(targetGroup.getId(), targetGroup);
        }
    }

    public TargetGroupModel getTargetGroupById(String targetGroupId){
        return targetGroups.get(targetGroupId);
    }

    public ConcurrentHashMap<String, TargetGroupModel> getAllTargetGroups(){
        // Returns the live map, not a copy.
        return targetGroups;
    }
}
