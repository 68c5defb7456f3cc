package io.rollout.context;

/**
 * Values that conditions can read by key.
 */
public interface Context {
    /**
     * When contexts are merged, a null result counts as no value.
     */
    Object get(String key);
}
