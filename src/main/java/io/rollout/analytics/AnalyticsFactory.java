/*
 * Turns client settings and device properties into a wired Analytics instance. It builds a
 * size-limited, synchronized event queue, JSON serializers, an HTTP client for the impression
 * endpoint and a submit executor. It also builds a dispatcher that drains the queue through
 * EventsProcessor under a backoff policy. Whether caching is enabled decides the queue's storage
 * and limit, the batch size and the maximum wait between dispatches. Each createAnalytics call
 * builds a fresh set of these objects, all sharing one queue.
 */
package io.rollout.analytics;

import io.rollout.analytics.queue.Queue;
import io.rollout.analytics.queue.QueueWithLimit;
import io.rollout.analytics.queue.SynchronizedQueue;
import io.rollout.analytics.serialization.AnalyticsEventJsonSerializer;
import io.rollout.analytics.serialization.AnalyticsReportJsonSerializer;
import io.rollout.client.Settings;
import io.rollout.logging.Logger;
import okhttp3.OkHttpClient;
import io.rollout.reporting.DeviceProperties;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Analytics factory for configuring and building analytics
 */
public class AnalyticsFactory {

    private final Logger logger;
    private final String impressionUrl;
    private boolean cachingEnabled;
    private final String cachePath;
    private final String rolloutKey;
    private final String platform;
    private final String libVersion;
    private final int queueLimit;

    public AnalyticsFactory(Logger logger, Settings settings, DeviceProperties deviceProperties) {
        this.logger = logger;
        // Built as the analytics base URL, then /impression/, then the key, so every report for
        // this key goes to one endpoint.
        this.impressionUrl = settings.getRolloutEnvironment().getAnalyticsURL().toString() +
                "/impression/" +
                settings.getRoxKey();

        this.cachingEnabled = !settings.isCachingDisabled();
        this.cachePath = settings.getWritableCachePath();
        this.rolloutKey = settings.getRoxKey();
        // A missing platform makes AnalyticsReportBase.build throw NullPointerException in
        // createAnalytics.
        this.platform = deviceProperties.getAllProperties().get(DeviceProperties.PropertyType.PLATFORM.toString());
        this.libVersion = deviceProperties.getLibVersion();
        // With persistent caching at most 1000 events are kept; memory-only storage allows up to
        // 10000.
        this.queueLimit = cachingEnabled ? 1000 : 10000;
    }

    /**
     * build analytics with internal configurations
     *
     * @return new analytics instance
     */
    public Analytics createAnalytics() {
        Analytics.Builder builder = new Analytics.Builder();

        Queue queue = createQueue();
        QueueWithLimit limitedQueue = new QueueWithLimit(queue, queueLimit);
        SynchronizedQueue eventsQueue = new SynchronizedQueue<>(limitedQueue, logger);
        AnalyticsEventJsonSerializer eventSerializer = new AnalyticsEventJsonSerializer();
        AnalyticsReportJsonSerializer reportSerializer = new AnalyticsReportJsonSerializer(eventSerializer);
        AnalyticsReportBase reportBase = new AnalyticsReportBase.Builder()
                .withRolloutKey(rolloutKey)
                .withPlatform(platform)
                .withSdkVersion(libVersion)
                .withVersion("1.0.0")
                .build();
        AnalyticsClient analyticsClient = new AnalyticsClient(reportBase, reportSerializer, impressionUrl, new OkHttpClient());
        // The work queue is an unbounded LinkedBlockingQueue, so ThreadPoolExecutor never starts
        // more than its one core thread. Submitted events are therefore serialized and queued one
        // at a time, in submission order.
        ExecutorService submitExecutor = new ThreadPoolExecutor(1, 10,
                0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory("RO-analytics-submit"));

        // Uses the default multiplier 2 and jitter 0.5 on top of the 100 ms start. No exception
        // types are registered, so BackoffExecutor returns false on the first exception instead of
        // waiting and retrying.
        BackoffPolicy<Boolean> backoffPolicy = new BackoffPolicy.Builder<Boolean>()
                .withDefaultValue(false)
                .withInitialWaitTime(100)
                .withMaxRetries(20)
                .build();

        BackoffExecutor<Boolean> backoffExecutor = new BackoffExecutor<>(backoffPolicy);
        EventsProcessor eventsProcessor = new EventsProcessor(analyticsClient, eventsQueue, eventSerializer, logger);
        int eventsBatchSize = cachingEnabled ? 1 : 100;   //batch size of 1 with caching, 100 without
        int maxWaitTime = cachingEnabled ? Integer.MAX_VALUE: (int) TimeUnit.MINUTES.toMillis(1); //max wait time 60 seconds without caching
        EventsDispatcher dispatcher = new EventsDispatcher(eventsProcessor, eventsQueue, eventsBatchSize, maxWaitTime, backoffExecutor, logger);


        return builder.withEventsDispatcher(dispatcher)
                .withEventSerializer(eventSerializer)
                .withEventSubmitExecutor(submitExecutor)
                .withLogger(logger)
                .withQueue(eventsQueue)
                .build();
    }

    private Queue createQueue() {
        Queue.Builder builder = new Queue.Builder();
        if (cachingEnabled) {
            try {
                return builder.persistanceQueue(new File(cachePath, "RO-analytics-events").getPath());
            } catch (IOException e) {
                logger.warn("Failed to configure persistance queue, fallback to in memory queue");
            }
        }
        // If the persistent queue can't be opened, the memory queue is used. cachingEnabled stays
        // true, though, so the 1000-event limit, batch size 1 and the Integer.MAX_VALUE ms wait
        // still apply.
        return builder.memoryQueue();
    }

}
