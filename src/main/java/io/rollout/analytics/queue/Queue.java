package io.rollout.analytics.queue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * FIFO queue of byte records. Not thread-safe; see SynchronizedQueue.
 */
public interface Queue {
    void add(byte[] data) throws IOException;

    /**
     * Returns up to max oldest records, oldest first, without removing them.
     */
    List<byte[]> peek(int max) throws IOException;

    /**
     * Removes the n oldest records, or all of them when fewer are queued.
     */
    void remove(int n) throws IOException;

    void clear() throws IOException;

    int size();

    class Builder {

        public Queue memoryQueue() {
            return new MemoryQueue();
        }

        /**
         * Opens the queue file at path, creating it when missing, and loads the records it holds.
         */
        public Queue persistanceQueue(String path) throws IOException {
            return new FileQueue(new File(path));
        }

        private static class MemoryQueue implements Queue {
            /**
             * Protected so that FileQueue can load into this list and rewrite its file from it.
             */
            protected final LinkedList<byte[]> records = new LinkedList<>();

            @Override
            public void add(byte[] data) throws IOException {
                records.addLast(data);
            }

            @Override
            public List<byte[]> peek(int max) throws IOException {
                // A negative max counts as 0. The ArrayList copies the subList view, so later
                // removes leave the returned list as it was; the byte arrays themselves are
                // shared.
                return new ArrayList<>(records.subList(0, Math.min(Math.max(max, 0), records.size())));
            }

            @Override
            public void remove(int n) throws IOException {
                // n <= 0 removes nothing, and the loop stops early once the list is empty.
                for (int i = 0; i < n && !records.isEmpty(); i++) {
                    records.removeFirst();
                }
            }

            @Override
            public void clear() throws IOException {
                records.clear();
            }

            @Override
            public int size() {
                return records.size();
            }
        }

        /**
         * Keeps the records in memory and in a file of length-prefixed records (a 4-byte length,
         * then the bytes). add appends to the file; remove and clear rewrite it.
         */
        private static class FileQueue extends MemoryQueue {
            private final File file;

            FileQueue(File file) throws IOException {
                this.file = file;
                // getAbsoluteFile gives a bare file name such as "q.dat" a parent, the working
                // directory, where getParentFile would return null.
                File parent = file.getAbsoluteFile().getParentFile();
                // The mkdirs result is ignored. If it fails, the FileOutputStream in writeAll
                // throws an IOException.
                if (parent != null && !parent.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    parent.mkdirs();
                }
                if (file.exists()) {
                    load();
                }
                // Rewriting drops a truncated last record, so later appends follow whole records.
                writeAll();
            }

            @Override
            public void add(byte[] data) throws IOException {
                // The record is kept in memory only once it is in the file.
                try (DataOutputStream out = new DataOutputStream(
                        new BufferedOutputStream(new FileOutputStream(file, true)))) {
                    // The length is written as 4 bytes, high byte first. A 3-byte record takes 7
                    // bytes of file.
                    out.writeInt(data.length);
                    out.write(data);
                }
                super.add(data);
            }

            @Override
            public void remove(int n) throws IOException {
                // Memory changes first, then the whole file is rewritten from it. Each remove
                // costs a write of every remaining record.
                super.remove(n);
                writeAll();
            }

            @Override
            public void clear() throws IOException {
                super.clear();
                writeAll();
            }

            private void load() throws IOException {
                // Counts the unread bytes, so a length that runs past the end of the file is
                // caught before the array is allocated. A 10-byte file holding one 3-byte record
                // leaves 3 bytes, fewer than a header, and the loop ends.
                long remaining = file.length();
                try (DataInputStream in = new DataInputStream(
                        new BufferedInputStream(new FileInputStream(file)))) {
                    while (remaining >= 4) {
                        int length = in.readInt();
                        remaining -= 4;
                        // A record cut short by a crash ends the load.
                        if (length < 0 || length > remaining) {
                            break;
                        }
                        byte[] data = new byte[length];
                        in.readFully(data);
                        remaining -= length;
                        records.addLast(data);
                    }
                }
            }

            private void writeAll() throws IOException {
                try (DataOutputStream out = new DataOutputStream(
                        new BufferedOutputStream(new FileOutputStream(file, false)))) {
                    for (byte[] data : records) {
                        out.writeInt(data.length);
                        out.write(data);
                    }
                }
            }
        }
    }
}
