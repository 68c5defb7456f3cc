package io.rollout.client;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The periodic fetch, in a class of its own: it keeps running for the rest of the JVM.
 */
public class FetchScheduleTest extends CoreTestSupport {

    @Test
    public void fetchesOnDemandWithinTheThrottleAndPeriodically() throws Exception {
        server.publish(KEY, new Data().toString());
        setup(folder.getRoot().getPath());
        assertFetched(FetcherStatus.AppliedFromNetwork, null);
        Core.fetch();
        // With no throttle published, every fetch call produces a result.
        assertFetched(FetcherStatus.AppliedFromNetwork, null);

        // The 60-second throttle takes effect only once a fetch has applied it.
        server.publish(KEY, new Data().experiment("'60'", "rox.internal.throttleFetchInSeconds").toString());
        Core.fetch();
        Core.fetch();
        Core.fetch();
        // Three calls give exactly two results; the remaining call falls within the throttle.
        assertFetched(FetcherStatus.AppliedFromNetwork, null);
        assertFetched(FetcherStatus.AppliedFromNetwork, null);
        assertTrue("a fetch within the throttle went through", fetches.isEmpty());

        Core.resetInstance();
        server.publish(KEY, new Data().toString());
        // Fetches periodically, every second.
        setup(settings(KEY, folder.getRoot().getPath(), true), options(1, null), null);
        // Drops the setup fetch so that the next two results come from the schedule.
        fetches.clear();
        assertFetched(FetcherStatus.AppliedFromNetwork, null);
        assertFetched(FetcherStatus.AppliedFromNetwork, null);

        // A reset stops the periodic fetch of the instance it drops.
        Core.resetInstance();
        setup(folder.getRoot().getPath());
        // Lets the replacement's setup fetch land before clearing.
        Thread.sleep(200);
        fetches.clear();
        // Spans more than two intervals of the dropped instance, during which no fetch may arrive.
        Thread.sleep(2500);
        assertTrue("the dropped instance still fetches", fetches.isEmpty());
    }
}
