/*
 * The contract for storing objects under a file name. Each object goes through an ObjectMapper
 * into a map before it is stored and comes back out of a map when loaded, and a name can be
 * resolved to its File or path, or removed.
 */
package io.rollout.io;

import java.io.File;
import java.util.Map;

public interface IArchive {
    /**
     * ObjectsArchive writes what toMap returns and passes what it reads back into fromMap.
     */
    interface ObjectMapper<E> {
        Map<String, Object> toMap(E object);

        E fromMap(Map<String, Object> map);
    }

    // ----------------------------
    //    o-p-e-n  OPEN
    // ----------------------------

    String archivedPath(final String filename);

    File archivedFile(final String filename);

    <E> E unarchiveObject(final ObjectMapper<E> objectsMapper, final String filename);

    <E> void archiveObject(final E object, final ObjectMapper<E> objectsMapper, final String filename);

    void removeArchivedObject(final String filename);
}
