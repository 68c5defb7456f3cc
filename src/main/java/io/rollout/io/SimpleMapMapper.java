/*
 * An identity mapper: a raw Map is stored as it is, and the loaded map is returned unchanged.
 */
package io.rollout.io;

import java.util.Map;

public class SimpleMapMapper implements IArchive.ObjectMapper<Map> {

    @Override
    public Map<String, Object> toMap(Map object) {
        return object;
    }

    @Override
    public Map fromMap(Map<String, Object> map) {
        return map;
    }
}
