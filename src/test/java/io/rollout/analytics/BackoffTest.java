/*
 * Tests BackoffPolicy.Builder's argument checks and BackoffExecutor's retry rules. A registered
 * exception is retried until the call succeeds. An exception that is not registered ends the run
 * after one call with the policy's default. maxRetries caps the number of attempts.
 */
package io.rollout.analytics;

import org.junit.Test;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class BackoffTest {

    /**
     * A one-unit initial wait keeps the retry tests short, and "default" is the value execute
     * returns when it gives up.
     */
    private static BackoffPolicy.Builder<String> validBuilder() {
        return new BackoffPolicy.Builder<String>().withInitialWaitTime(1).withDefaultValue("default");
    }

    /**
     * The thrown class must match exactly, so a subclass of the expected exception fails the test.
     */
    private static void assertBuildFails(BackoffPolicy.Builder<String> builder, Class<? extends Exception> expected) {
        try {
            builder.build();
            fail("expected " + expected.getSimpleName());
        } catch (Exception e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void builderRejectsInvalidArguments() {
        // A multiplier of 1 and random factors of 0 and 1 are rejected, as is a null default. The
        // values just inside those limits, 1.01 and 0.99, build without error.
        assertBuildFails(validBuilder().withMultiplier(1), IllegalArgumentException.class);
        assertBuildFails(validBuilder().withRandomFactor(0), IllegalArgumentException.class);
        assertBuildFails(validBuilder().withRandomFactor(1), IllegalArgumentException.class);
        assertBuildFails(validBuilder().withDefaultValue(null), NullPointerException.class);
        validBuilder().withMultiplier(1.01).withRandomFactor(0.99).build();
    }

    @Test
    public void withExceptionRegistersSuperclassesUpToException() {
        BackoffPolicy<String> policy = validBuilder().withException(FileNotFoundException.class).build();
        // Registering FileNotFoundException also registers each superclass up to Exception, here
        // IOException and Exception.
        assertEquals(new HashSet<>(Arrays.asList(FileNotFoundException.class, IOException.class, Exception.class)),
                policy.getExceptions());
    }

    @Test
    public void registeredExceptionIsRetriedUntilSuccess() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        String result = new BackoffExecutor<>(validBuilder().withException(IOException.class).build()).execute(() -> {
            if (calls.incrementAndGet() < 3) {
                throw new IOException("fail");
            }
            return "ok";
        });
        assertEquals("ok", result);
        // Two IOExceptions and then a success give 3 calls in all.
        assertEquals(3, calls.get());
    }

    @Test
    public void unregisteredExceptionReturnsDefaultAfterOneCall() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        String result = new BackoffExecutor<>(validBuilder().withException(IOException.class).build()).execute(() -> {
            calls.incrementAndGet();
            throw new IllegalStateException("fail");
        });
        assertEquals("default", result);
        // The IllegalStateException is not registered, so there is no retry and the default comes
        // back after the first call.
        assertEquals(1, calls.get());
    }

    @Test
    public void maxRetriesBoundsTheAttempts() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        BackoffPolicy<String> policy = validBuilder().withException(IOException.class).withMaxRetries(3).build();
        String result = new BackoffExecutor<>(policy).execute(() -> {
            calls.incrementAndGet();
            throw new IOException("fail");
        });
        assertEquals("default", result);
        // The first attempt plus 3 retries gives 4 calls, after which the default is returned.
        assertEquals(4, calls.get());
    }
}
