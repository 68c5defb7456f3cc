/*
 * Checks that creating analytics starts no non-daemon thread, so analytics threads cannot keep the
 * JVM running on their own.
 */
package io.rollout.analytics;

import io.rollout.client.Settings;
import io.rollout.logging.Logging;
import io.rollout.reporting.DeviceProperties;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import standin.StandInEnvironment;

import static org.junit.Assert.assertTrue;

public class AnalyticsFactoryTest {

    @Test
    public void analyticsThreadsDoNotKeepTheProcessAlive() {
        // The threads alive beforehand are recorded so that only threads started by
        // createAnalytics must be daemons.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        Settings settings = new Settings("5b3356d00d81206da3055bc0", new StandInEnvironment("http://127.0.0.1:1"), null, true, false);
        new AnalyticsFactory(Logging.getLogger(), settings, new DeviceProperties(settings)).createAnalytics();

        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertTrue(thread.getName() + " is not a daemon thread", before.contains(thread) || thread.isDaemon());
        }
    }
}
