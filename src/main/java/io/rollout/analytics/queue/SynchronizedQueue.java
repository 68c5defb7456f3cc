package io.rollout.analytics.queue;

import io.rollout.analytics.serialization.Serializer;
import io.rollout.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Thread-safe wrapper of a Queue that decodes records into T on peek. Every method locks this
 * object, so the writer and the dispatcher threads never interleave on the queue.
 *
 * @param <T> type the records decode to
 */
public class SynchronizedQueue<T> {
    private final Queue queue;
    private final Logger logger;

    public SynchronizedQueue(Queue queue, Logger logger) {
        this.queue = queue;
        this.logger = logger;
    }

    public synchronized void add(byte[] data) throws IOException {
        queue.add(data);
    }

    public synchronized int size() {
        return queue.size();
    }

    /**
     * Decodes up to max oldest records without removing them. A queue IOException is rethrown as
     * RuntimeException; a record that does not decode throws the serializer's JSONException.
     */
    public synchronized List<T> peek(Serializer<T> serializer, int max) {
        List<byte[]> records;
        try {
            records = queue.peek(max);
        } catch (IOException e) {
            throw new RuntimeException("Failed to peek from queue", e);
        }
        List<T> items = new ArrayList<>(records.size());
        for (byte[] record : records) {
            // One record that fails to decode fails the whole peek. Nothing is removed, so the
            // same record comes back on the next peek.
            items.add(serializer.fromJson(record));
        }
        return items;
    }

    /**
     * Adds go to the tail. The n oldest records are therefore still the ones an earlier peek(n)
     * returned, as long as no other caller removes in between.
     */
    public synchronized void remove(int n) throws IOException {
        queue.remove(n);
    }

    /**
     * Drops every queued record. A failure to clear is logged, not thrown.
     */
    public synchronized void reset() {
        logger.warn("Resetting analytics events queue, queued events are dropped");
        try {
            queue.clear();
        } catch (IOException e) {
            logger.error("Failed to clear analytics events queue", e);
        }
    }
}
