package io.rollout.analytics;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named name-1, name-2, ... in creation order.
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String name;
    /**
     * incrementAndGet runs before the name is built, so the first thread is name-1.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(0);

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, name + "-" + threadNumber.incrementAndGet());
        // Daemon threads do not keep the JVM alive.
        thread.setDaemon(true);
        return thread;
    }
}
