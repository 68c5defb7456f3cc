package io.rollout.configuration;

/**
 * Marks a caller's class whose flag and remote configuration fields Core.register reads.
 */
public interface RoxContainer {
}
