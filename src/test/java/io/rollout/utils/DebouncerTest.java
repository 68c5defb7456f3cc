package io.rollout.utils;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DebouncerTest {

    @Test
    public void callsDuringAPendingRunAreAbsorbedIntoIt() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        Debouncer debouncer = new Debouncer(200, runs::incrementAndGet);

        debouncer.Invoke();
        debouncer.Invoke();
        debouncer.Invoke();
        assertEquals(0, runs.get());
        Thread.sleep(600);
        assertEquals(1, runs.get());

        debouncer.Invoke();
        Thread.sleep(600);
        assertEquals(2, runs.get());
    }
}
