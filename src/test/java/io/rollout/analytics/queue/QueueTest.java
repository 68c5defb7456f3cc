/*
 * Tests the Queue variants. The size-limited wrapper evicts the oldest record. The file-backed
 * queue keeps empty and non-ASCII records through reopen, remove and clear. SynchronizedQueue
 * decodes peeked records with a serializer and empties on reset.
 */
package io.rollout.analytics.queue;

import io.rollout.analytics.AnalyticsEvent;
import io.rollout.analytics.ImpressionEvent;
import io.rollout.analytics.serialization.AnalyticsEventJsonSerializer;
import io.rollout.logging.Logging;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class QueueTest {

    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    /**
     * Peeking with Integer.MAX_VALUE reads every record without removing any, and each record is
     * decoded as UTF-8.
     */
    private static List<String> contents(Queue queue) throws IOException {
        List<String> texts = new ArrayList<>();
        for (byte[] record : queue.peek(Integer.MAX_VALUE)) {
            texts.add(new String(record, StandardCharsets.UTF_8));
        }
        return texts;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void queueWithLimitDropsOldestRecordWhenFull() throws Exception {
        // With a limit of 2, adding "a", "b" and "c" evicts "a", the oldest record.
        Queue queue = new QueueWithLimit(new Queue.Builder().memoryQueue(), 2);
        for (String text : new String[]{"a", "b", "c"}) {
            queue.add(bytes(text));
        }
        assertEquals(Arrays.asList("b", "c"), contents(queue));
        assertEquals(2, queue.size());
    }

    @Test
    public void fileQueueKeepsRecordsAcrossReopen() throws Exception {
        // The test creates only the temporary root; the "dir" level below it is not made here.
        String path = new File(tempFolder.getRoot(), "dir/events.queue").getPath();
        Queue queue = new Queue.Builder().persistanceQueue(path);
        queue.add(bytes("a"));
        // The empty record and the two-byte UTF-8 "ç" check that record lengths survive the file,
        // not just the text.
        queue.add(new byte[0]);
        queue.add(bytes("ç"));
        // A second queue opened on the same path reads what the first one wrote.
        assertEquals(Arrays.asList("a", "", "ç"), contents(new Queue.Builder().persistanceQueue(path)));

        // remove(1) drops the oldest record, "a".
        queue.remove(1);
        Queue reopened = new Queue.Builder().persistanceQueue(path);
        assertEquals(Arrays.asList("", "ç"), contents(reopened));
        reopened.add(bytes("d"));
        assertEquals(Arrays.asList("", "ç", "d"), contents(new Queue.Builder().persistanceQueue(path)));

        // Clearing through one queue empties the file, as a freshly opened queue on the path then
        // shows.
        reopened.clear();
        assertEquals(0, new Queue.Builder().persistanceQueue(path).size());
    }

    @Test
    public void synchronizedQueuePeekDecodesAndResetEmpties() throws Exception {
        AnalyticsEventJsonSerializer serializer = new AnalyticsEventJsonSerializer();
        SynchronizedQueue<AnalyticsEvent> queue = new SynchronizedQueue<>(new Queue.Builder().memoryQueue(), Logging.getLogger());
        ImpressionEvent.Builder builder = new ImpressionEvent.Builder().withTime(5).withDistinctId("d")
                .withExperimentId("e").withExperimentVersion("0").withValue("v");
        queue.add(serializer.toBytes(builder.withFlag("first").build()));
        queue.add(serializer.toBytes(builder.withFlag("second").build()));

        // Asks for one event only; peek leaves both records queued, so the size stays 2.
        List<AnalyticsEvent> peeked = queue.peek(serializer, 1);
        assertEquals(1, peeked.size());
        ImpressionEvent event = (ImpressionEvent) peeked.get(0);
        assertEquals("first", event.getFlag());
        assertEquals(5, event.getTime());
        assertEquals(2, queue.size());

        queue.reset();
        assertEquals(0, queue.size());
        assertTrue(queue.peek(serializer, 10).isEmpty());
    }
}
