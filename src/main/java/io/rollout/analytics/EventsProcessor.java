/*
 * Sends one batch of queued events per call and removes them from the queue only after the server
 * accepts them. It serves as the function EventsDispatcher runs through BackoffExecutor.
 */
package io.rollout.analytics;

import io.rollout.analytics.queue.SynchronizedQueue;
import io.rollout.analytics.serialization.AnalyticsEventJsonSerializer;
import io.rollout.logging.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Event processor pushed events from queue to http server
 */
public class EventsProcessor implements ThrowsFunction<Boolean> {

    private final SynchronizedQueue<AnalyticsEvent> eventsQueue;
    private final Logger logger;
    private final AnalyticsEventJsonSerializer eventSerializer;
    private final AnalyticsClient analyticsClient;

    public EventsProcessor(AnalyticsClient analyticsClient, SynchronizedQueue<AnalyticsEvent> eventsQueue,
                           AnalyticsEventJsonSerializer eventSerializer, Logger logger) {
        this.analyticsClient = analyticsClient;
        this.eventsQueue = eventsQueue;
        this.logger = logger;
        this.eventSerializer = eventSerializer;
    }

    /**
     * Returns true even when nothing was sent or the server rejected the batch; rejected events
     * stay queued for a later call. An IOException from send reaches the caller instead.
     */
    @Override
    public Boolean apply() throws Exception {
        List<AnalyticsEvent> events = peekEvents();
        if (events.size() > 0) {
            boolean sendSuccess = analyticsClient.send(events);
            if (sendSuccess) {
                try {
                    eventsQueue.remove(events.size());
                } catch (IOException ex) {
                    logger.error("Failed to remove analytics events from queue", ex);
                }
            }
        }
        return true;
    }

    /**
     * At most this many events go into one report.
     */
    private static final int EVENTS_COUNT = 1000;

    private List<AnalyticsEvent> peekEvents() {
        try {
            return eventsQueue.peek(eventSerializer, EVENTS_COUNT);
        } catch (RuntimeException e) {
            eventsQueue.reset();
            return Collections.emptyList();
        }
    }
}
