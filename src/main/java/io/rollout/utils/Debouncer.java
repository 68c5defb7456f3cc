package io.rollout.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the runnable once, one interval after the first Invoke; calls made while that run is
 * pending are absorbed into it.
 */
public class Debouncer {
    private final long intervalMillis;
    private final Runnable runnable;
    private final AtomicBoolean pending = new AtomicBoolean(false);
    /**
     * A single thread, so two runs of the runnable never overlap.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public Debouncer(long intervalMillis, Runnable runnable) {
        this.intervalMillis = intervalMillis;
        // The interval is in milliseconds.
        this.runnable = runnable;
    }

    public void Invoke() {
        // Only the call that flips pending from false to true schedules; ten calls within one
        // interval give one run.
        if (pending.compareAndSet(false, true)) {
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    // Cleared before running, so an Invoke during the run schedules the next one.
                    pending.set(false);
                    // If the runnable throws, pending is already false, so later calls still
                    // schedule.
                    runnable.run();
                }
            }, intervalMillis, TimeUnit.MILLISECONDS);
        }
    }
}
