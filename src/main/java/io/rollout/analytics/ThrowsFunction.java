package io.rollout.analytics;

/**
 * A function without arguments that may throw any exception.
 *
 * @param <T> result type
 */
public interface ThrowsFunction<T> {
    /**
     * Any checked exception passes straight to the caller of apply.
     */
    T apply() throws Exception;
}
