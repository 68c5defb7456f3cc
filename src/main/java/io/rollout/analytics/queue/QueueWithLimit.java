/*
 * Wraps another Queue and caps it at limit records by evicting the oldest record before each add
 * to a full queue. Every other call passes straight through to the wrapped queue.
 */
package io.rollout.analytics.queue;

import java.io.IOException;
import java.util.List;

/**
 * Queue that holds at most limit records: adding to a full queue first drops its oldest record.
 */
public class QueueWithLimit implements Queue {
    private final Queue queue;
    private final int limit;

    public QueueWithLimit(Queue queue, int limit) {
        this.queue = queue;
        this.limit = limit;
    }

    @Override
    public void add(byte[] data) throws IOException {
        // With limit 3 and 3 records queued, one removal and then the add leave 3. A limit of 0 or
        // less still keeps one record after each add.
        if (queue.size() >= limit) {
            queue.remove(1);
        }
        queue.add(data);
    }

    @Override
    public List<byte[]> peek(int max) throws IOException {
        return queue.peek(max);
    }

    @Override
    public void remove(int n) throws IOException {
        queue.remove(n);
    }

    @Override
    public void clear() throws IOException {
        queue.clear();
    }

    @Override
    public int size() {
        return queue.size();
    }
}
