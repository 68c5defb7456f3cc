/*
 * An IArchive that keeps nothing: loads and path lookups return null, and saves and removals do
 * nothing, so nothing stored through it lasts.
 */
package io.rollout.io;

import java.io.File;

public class GhostObjectsArchive implements IArchive {
    @Override
    public <E> E unarchiveObject(ObjectMapper<E> objectsMapper, String filename) {
        return null;
    }

    @Override
    public <E> void archiveObject(E object, ObjectMapper<E> objectsMapper, String filename) {

    }

    @Override
    public void removeArchivedObject(String filename) {

    }

    @Override
    public File archivedFile(String filename) {
        return null;
    }

    @Override
    public String archivedPath(String filename) {
        return null;
    }
}
