/*
 * Holds the settings BackoffExecutor uses to retry a failing call: the first wait, the growth
 * multiplier, the jitter fraction and the retry count. It also holds the value returned on giving
 * up and the set of exception classes worth retrying. The Builder starts from the constants below,
 * validates ranges in build and hands the settings to a private constructor.
 */
package io.rollout.analytics;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Define policy for exponential backoff with jitter
 *
 * @param <T> type of the default value
 */
public class BackoffPolicy<T> {
    /**
     * The defaults are a 60000 ms first wait, doubling, up to 50% jitter either way, and 10
     * retries after the first attempt.
     */
    public static final long DEFAULT_WAIT_TIME_IN_MS = TimeUnit.MINUTES.toMillis(1);
    public static final double DEFAULT_RANDOM_FACTOR = 0.5;
    public static final double DEFAULT_MULTIPLIER = 2;
    public static final int DEFAULT_MAX_RETRIES = 10;
    private final long initialWaitTime;
    private final double multiplier;
    private final double randomFactor;
    private final T defaultValue;
    private final int maxRetries;
    /**
     * BackoffExecutor retries only when the thrown exception's exact class is in this set;
     * otherwise it returns the default value at once.
     */
    private Set<Class<? extends Exception>> exceptions;

    private BackoffPolicy(long initialWaitTime,
                          double multiplier,
                          double randomFactor,
                          int maxRetries,
                          T defaultValue,
                          Set<Class<? extends Exception>> exceptions) {
        this.initialWaitTime = initialWaitTime;
        this.multiplier = multiplier;
        this.randomFactor = randomFactor;
        this.maxRetries = maxRetries;
        this.defaultValue = defaultValue;
        this.exceptions = exceptions;
    }

    public Set<Class<? extends Exception>> getExceptions() {
        return exceptions;
    }

    public long getInitialWaitTime() {
        return initialWaitTime;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public double getRandomFactor() {
        return randomFactor;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public static class Builder<T> {
        private long initialWaitTime = DEFAULT_WAIT_TIME_IN_MS;
        private double multiplier = DEFAULT_MULTIPLIER;
        private double randomFactor = DEFAULT_RANDOM_FACTOR;
        private T defaultValue;
        private int maxRetries = DEFAULT_MAX_RETRIES;
        private Set<Class<? extends Exception>> exceptions = new HashSet<Class<? extends Exception>>();

        public Builder<T> withInitialWaitTime(long initialWaitTime) {
            this.initialWaitTime = initialWaitTime;
            return this;
        }

        public Builder<T> withMaxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        public Builder<T> withMultiplier(double multiplier) {
            this.multiplier = multiplier;
            return this;
        }

        public Builder<T> withRandomFactor(double randomFactor) {
            this.randomFactor = randomFactor;
            return this;
        }

        public Builder<T> withDefaultValue(T defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        /**
         * Adds the class and every superclass up to java.lang.Exception, because matching is by
         * exact class. Registering java.net.SocketTimeoutException adds it,
         * InterruptedIOException, IOException and Exception, so all of those are retried.
         * Subclasses of a registered type are not matched.
         */
        public Builder<T> withException(Class<? extends Exception> exception) {
            Class<?> klass = exception;
            exceptions.add((Class<? extends Exception>) klass);

            while (!klass.getCanonicalName().equals("java.lang.Exception")) {
                klass = klass.getSuperclass();
                exceptions.add((Class<? extends Exception>) klass);
            }

            return this;
        }

        public Builder<T> and(Class<? extends Exception> exception) {
            return withException(exception);
        }

        /**
         * Copies the numeric settings and the default value, but leaves this builder's exception
         * set unchanged.
         */
        public Builder<T> like(Builder<T> policy) {
            this.initialWaitTime = policy.initialWaitTime;
            this.multiplier = policy.multiplier;
            this.randomFactor = policy.randomFactor;
            this.maxRetries = policy.maxRetries;
            this.defaultValue = policy.defaultValue;
            return this;
        }

        public BackoffPolicy<T> build() {
            // maxRetries 0 still allows one attempt, and multiplier > 1 makes waits grow. A factor
            // in (0, 1) keeps the shortest wait, initial times multiplier^n times (1 - factor),
            // above zero. With 100 ms, 2 and 0.5, the first wait falls between 100 and 300 ms.
            Preconditions.checkArgument(initialWaitTime > 0, "initialWaitTime should be > 0");
            Preconditions.checkArgument(maxRetries >= 0, "maxRetries should be >= 0");
            Preconditions.checkArgument(multiplier > 1, "multiplier should be > 1");
            Preconditions.checkArgument(randomFactor > 0 && randomFactor < 1, "randomFactor should be > 0 && < 1");
            Preconditions.checkNotNull(defaultValue, "defaultValue can't be null");
            return new BackoffPolicy<>(initialWaitTime, multiplier, randomFactor, maxRetries, defaultValue, exceptions);
        }
    }
}
