package io.rollout.analytics;

import io.rollout.logging.Logging;

/**
 * Executor that called func with exception and retry exponentially
 *
 * @param <T> ret type
 */
public class BackoffExecutor<T> {

    private BackoffPolicy<T> backoffPolicy;

    public BackoffExecutor(BackoffPolicy<T> backoffPolicy) {
        this.backoffPolicy = backoffPolicy;
    }

    /**
     * execute th calle on func with exception and retry
     *
     * @param throwsFunction function that can throw exception to evaluate
     * @return the value from func
     * @throws InterruptedException
     */
    public T execute(ThrowsFunction<T> throwsFunction) throws InterruptedException {
        // Runs maxRetries + 1 attempts in total. The factory's 20 gives 21.
        int iteration = 1;

        while (iteration <= this.backoffPolicy.getMaxRetries() + 1) {
            Logging.getLogger().debug("Backoff operation try " + iteration);
            try {
                return throwsFunction.apply();
            } catch (Exception e) {
                Logging.getLogger().debug("Backoff operation failed try " + iteration + ":" + e.getMessage());
                // Matches by exact class, not instanceof. A thrown subclass of a registered type
                // is not retried unless it is registered itself. Anything unmatched returns the
                // default at once.
                if (!backoffPolicy.getExceptions().contains(e.getClass())) {
                    return backoffPolicy.getDefaultValue();
                }
            }

            // Example with 100 ms and multiplier 2: iteration 1 gives 200 ms, jittered by factor
            // 0.5 to between 100 and 300. Iteration 20 gives about 104,857,600 ms (about 29 h),
            // which still fits in an int.
            double expBackoff = backoffPolicy.getInitialWaitTime() * Math.pow(backoffPolicy.getMultiplier(), iteration);
            double min = expBackoff - (expBackoff * backoffPolicy.getRandomFactor());
            double max = expBackoff + (expBackoff * backoffPolicy.getRandomFactor());
            int waitTime = (int) (min + (Math.random() * (max - min)));
            // Also sleeps after the final failed attempt before returning the default. An
            // interrupt during the sleep stops retrying and propagates InterruptedException.
            Thread.sleep(waitTime);
            iteration++;
        }
        return backoffPolicy.getDefaultValue();

    }

}
