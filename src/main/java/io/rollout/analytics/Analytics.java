package io.rollout.analytics;

import io.rollout.analytics.queue.SynchronizedQueue;
import io.rollout.analytics.serialization.AnalyticsEventJsonSerializer;
import com.google.common.base.Preconditions;
import io.rollout.logging.Logger;

import java.util.concurrent.ExecutorService;

/**
 * Main api entry point
 * this class push analytics events to local queue(@see SynchronizedQueue)
 * In case the push succeed, it triggers dispatch events from queue using dispatcher(@see EventsDispatcher)
 */
public class Analytics {

    /**
     * Stores events in serialized form; report adds bytes, and the processor peeks them back with
     * the same serializer.
     */
    private final SynchronizedQueue<AnalyticsEvent> eventsQueue;
    private final ExecutorService submitExecutor;
    private final EventsDispatcher eventsDispatcher;
    private final AnalyticsEventJsonSerializer eventSerializer;
    private final Logger logger;

    private Analytics(SynchronizedQueue<AnalyticsEvent> eventsQueue, ExecutorService submitExecutor,
                      EventsDispatcher eventsDispatcher, AnalyticsEventJsonSerializer eventSerializer, Logger logger) {
        this.eventsQueue = eventsQueue;
        this.submitExecutor = submitExecutor;
        this.eventsDispatcher = eventsDispatcher;
        this.eventSerializer = eventSerializer;
        this.logger = logger;
    }

    /**
     * report new event to analytics server
     * event will be queued and send to server by dedicate thread
     *
     * @param event the new event to report
     */
    public void report(final AnalyticsEvent event) {
        // Returns at once. Serializing, queueing and dispatching all run on submitExecutor, so the
        // caller never waits on disk or network.
        submitExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Serialize before queueing, because the queue holds bytes and not event
                    // objects.
                    byte[] bytes = eventSerializer.toBytes(event);
                    eventsQueue.add(bytes);
                    // Runs only after a successful add. The dispatcher decides for itself whether
                    // batch size or wait time has been reached, so calling it for every event is
                    // expected.
                    eventsDispatcher.dispatch();
                } catch (Exception ex) {
                    logger.error("Failed to save event to queue", ex);
                }
            }
        });
    }


    /**
     * Builder for Analytics api
     */
    public static class Builder {
        private SynchronizedQueue<AnalyticsEvent> queue;
        private ExecutorService executor;
        private EventsDispatcher dispatcher;
        private AnalyticsEventJsonSerializer serializer;
        private Logger logger;

        /**
         * Queue used for push/peek events
         *
         * @param queue synchronized queue for events
         * @return builder
         */
        public Builder withQueue(SynchronizedQueue<AnalyticsEvent> queue) {
            this.queue = queue;
            return this;
        }

        /**
         * Serializer for serializing events before saving them to queue
         *
         * @param serializer
         * @return builder
         */
        public Builder withEventSerializer(AnalyticsEventJsonSerializer serializer) {
            this.serializer = serializer;
            return this;
        }

        /**
         * Executor used for submitting events to queue
         *
         * @param executor executor
         * @return builder
         */
        public Builder withEventSubmitExecutor(ExecutorService executor) {
            this.executor = executor;
            return this;
        }


        /**
         * Dispatcher for dispatching events periodically
         *
         * @param dispatcher
         * @return builder
         */
        public Builder withEventsDispatcher(EventsDispatcher dispatcher) {
            this.dispatcher = dispatcher;
            return this;
        }

        /**
         * @param logger logger
         * @return builder
         */
        public Builder withLogger(Logger logger) {
            this.logger = logger;
            return this;
        }


        /**
         * build new analytics api
         *
         * @return new instance of analytics
         */
        public Analytics build() {
            // All five collaborators are required. Guava's checkNotNull throws
            // NullPointerException with the message of the first one missing.
            Preconditions.checkNotNull(queue, "Queue can't be null");
            Preconditions.checkNotNull(logger, "Logger can't be null");
            Preconditions.checkNotNull(executor, "Executor can't be null");
            Preconditions.checkNotNull(dispatcher, "Events dispatcher can't be null");
            Preconditions.checkNotNull(serializer, "Serializer can't be null");
            return new Analytics(queue, executor, dispatcher, serializer, logger);
        }
    }
}
