/*
 * Stores each object as a Java-serialized map in a file named by the caller, inside the directory
 * archivePath/name, which the constructor creates. Paths are rebuilt from the two fields on every
 * call. Load, save and remove each synchronize on the filename argument. Failures do not reach the
 * caller: a load returns null and a save only logs.
 */
package io.rollout.io;

import io.rollout.logging.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

public class ObjectsArchive implements IArchive {
    private String archivePath;
    private String name;

    // ----------------------------
    //    pu-bl-ic
    // ----------------------------
    public ObjectsArchive(final String name, final String archivePath) {
        this.archivePath = archivePath;
        this.name = name;

        // The result of mkdirs is ignored. If the directory can't be made, later saves fail inside
        // archiveObject and are only logged.
        final File archiveDir = new File(this.archivePath, this.name);
        if (!archiveDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            archiveDir.mkdirs();
        }
    }

    @Override
    public String archivedPath(String filename) {
        return archivedFile(filename).getAbsolutePath();
    }

    @Override
    public File archivedFile(String filename) {
        // The path is made absolute, so a relative archivePath resolves against the working
        // directory at call time. For example, archivePath "cache", name "rox" and filename "conf"
        // give <cwd>/cache/rox/conf.
        File parentDirectory = new File(new File(this.archivePath, this.name).getAbsolutePath());
        return new File(parentDirectory, filename);
    }

    @Override
    public <E> E unarchiveObject(final ObjectMapper<E> objectsMapper, final String filename) {
        // This takes the same lock as archiveObject and removeArchivedObject, so a read does not
        // overlap a write or a delete that holds the same filename object.
        synchronized (filename) {
            FileInputStream fileInputStream = null;
            ObjectInputStream objectInputStream = null;
            try {
                fileInputStream = new FileInputStream(archivedPath(filename));
                objectInputStream = new ObjectInputStream(fileInputStream);
                // The cast is unchecked. Stored data that is not a map throws ClassCastException,
                // and the catch below turns that into null.
                return objectsMapper.fromMap((Map<String, Object>) objectInputStream.readObject());
            } catch (Throwable ignored) {
                return null;
            } finally {
                if (objectInputStream != null) {
                    try {
                        objectInputStream.close();
                    } catch (Exception e) {
                        Logging.getLogger().warn("failed to close input stream", e);
                    }
                }
                // If the ObjectInputStream constructor fails while reading the stream header,
                // objectInputStream stays null, and only this close releases the file.
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (Exception e) {
                        Logging.getLogger().warn("failed to close input stream", e);
                    }
                }
            }
        }
    }

    @Override
    public <E> void archiveObject(final E object, final ObjectMapper<E> objectsMapper, final String filename) {
        synchronized (filename) {
            FileOutputStream fileOutputStream = null;
            ObjectOutputStream objectOutputStream = null;
            try {
                // Opening the file creates it or cuts an existing one to zero length, so each save
                // replaces the whole earlier content.
                fileOutputStream = new FileOutputStream(archivedPath(filename));
                objectOutputStream = new ObjectOutputStream(fileOutputStream);
                objectOutputStream.writeObject(objectsMapper.toMap(object));
            } catch (Exception e) {
                // Errors are logged at debug level only, and the caller gets no sign that the save
                // failed.
                Logging.getLogger().debug("error while archiving object", e);
            } finally {
                // the object stream is closed first so its buffered data is flushed to the file
                if (objectOutputStream != null) {
                    try {
                        objectOutputStream.close();
                    } catch (Exception e) {
                        Logging.getLogger().warn("failed to close input stream", e);
                    }
                }
                // This is closed on its own so the file is released even when the
                // ObjectOutputStream constructor failed and objectOutputStream is null.
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (Exception e) {
                        Logging.getLogger().warn("failed to close input stream", e);
                    }
                }
            }
        }
    }

    @Override
    public void removeArchivedObject(String filename) {
        synchronized (filename) {
            // The boolean result is ignored, so removing a name that has no file does nothing.
            archivedFile(filename).delete();
        }
    }
}
