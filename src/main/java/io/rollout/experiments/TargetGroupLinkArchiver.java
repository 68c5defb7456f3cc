/*
 * Keeps a persisted list of target group link ids in an ObjectsArchive and answers whether an id
 * is in it. The list is loaded under one archive key at construction, and the whole list is
 * written back after every add. This class is also the mapper that wraps the list in a map under
 * "list".
 */
package io.rollout.experiments;

import io.rollout.io.IArchive;
import io.rollout.io.ObjectsArchive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TargetGroupLinkArchiver implements IArchive.ObjectMapper<List<String>> {

    private final String archiveKey = "target_group_links";
    public static final String filePath = "io.rollout.targetGroupLinks";
    private ObjectsArchive objectsArchive;
    List<String> linkIds;

    public TargetGroupLinkArchiver(ObjectsArchive objectsArchive){
        this.objectsArchive = objectsArchive;
        this.linkIds = objectsArchive.unarchiveObject(this, archiveKey);

        // Nothing stored yet, so it starts empty and writes that list at once for later loads.
        if(linkIds == null){
            linkIds = new ArrayList<>();
            archive();
        }

    }
    public void addTargetGroupLink(String targetGroupLink){
        // Duplicates are not checked, so an id may appear more than once.
        linkIds.add(targetGroupLink);
        archive();
    }

    public boolean isTargetGroupLinkPairedWith(String targetGroupLink){
        return  linkIds.contains(targetGroupLink);
    }

    private void archive(){
        objectsArchive.archiveObject(linkIds, this, archiveKey);
    }

    @Override
    public Map<String, Object> toMap(List<String> object) {
        Map<String, Object> map = new HashMap<>();
        map.put("list", object);
        return map;
    }

    @Override
    public List<String> fromMap(Map<String, Object> readableAttributes) {
        return (List<String>) readableAttributes.get("list");
    }
}
