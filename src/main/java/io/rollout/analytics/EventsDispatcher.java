package io.rollout.analytics;

import io.rollout.analytics.queue.SynchronizedQueue;
import io.rollout.logging.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Class that handles the periodically dispatching of events
 */
public class EventsDispatcher {

    private final ThrowsFunction<Boolean> dispatchFunction;
    private final SynchronizedQueue<AnalyticsEvent> eventsQueue;
    private final Logger logger;
    private final BackoffExecutor<Boolean> backoffExecutor;
    private final ExecutorService dispatchExecutor;
    private final int batchSize;
    private final long maxWaitTimeMillis;
    private final AtomicLong lastDispatchTime;
    private final ScheduledExecutorService scheduler;
    private ScheduledFuture<?> scheduledFlush;

    public EventsDispatcher(ThrowsFunction<Boolean> dispatchFunction,
                            SynchronizedQueue<AnalyticsEvent> eventsQueue,
                            int batchSize,
                            long maxWaitTimeInMillis,
                            BackoffExecutor<Boolean> backoffExecutor,
                            Logger logger) {
        // A single thread, so checks and sends never overlap. A backoff sleep delays every later
        // dispatch queued behind it.
        this.dispatchExecutor = new ThreadPoolExecutor(1,
                1,
                0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory("RO-analytics-dispatcher"));
        this.dispatchFunction = dispatchFunction;
        this.eventsQueue = eventsQueue;
        this.batchSize = batchSize;
        this.maxWaitTimeMillis = maxWaitTimeInMillis;
        this.logger = logger;
        this.backoffExecutor = backoffExecutor;
        this.lastDispatchTime = new AtomicLong(System.currentTimeMillis());
        // The scheduler only calls dispatch, which hands the actual work to dispatchExecutor. Both
        // run on daemon threads, so neither keeps the process alive.
        this.scheduler = Executors.newScheduledThreadPool(1, new NamedThreadFactory("RO-analytics-scheduler"));
        scheduleFlush();
    }

    /**
     * dispatch events from queue
     * dispatch will happen only if one of the following conditions applies:
     * * time since last dispatch reached max wait time
     * * number of events pending reached batch size
     */
    public void dispatch() {
        dispatchExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sends when the pending count reaches batchSize, or when maxWaitTimeMillis
                    // has passed since the last flush was scheduled.
                    if (eventsQueue.size() >= batchSize ||
                            System.currentTimeMillis() - lastDispatchTime.get() >= maxWaitTimeMillis) {
                        backoffExecutor.execute(dispatchFunction);
                        // Restarts the timer after a send attempt, so the next time-based flush
                        // comes a full wait period later.
                        scheduleFlush();
                    }
                } catch (Exception ex) {
                    logger.error("Failed to dispatch analytics events", ex);
                }
            }
        });
    }

    /**
     * reschedule flush execution to be after max wait time
     */
    private void scheduleFlush() {
        if (scheduledFlush != null) {
            // The previous periodic task is cancelled before it is replaced, so only one flush
            // timer is ever active.
            scheduledFlush.cancel(true);
        }
        // scheduleWithFixedDelay needs a delay above zero. The first run comes after one full
        // period, not immediately.
        scheduledFlush = scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                dispatch();
            }
        }, maxWaitTimeMillis, maxWaitTimeMillis, TimeUnit.MILLISECONDS);
        // Reset whether or not the send succeeded, because the result of execute is not checked.
        lastDispatchTime.set(System.currentTimeMillis());
    }
}
