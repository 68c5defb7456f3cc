/*
 * A logging contract with debug, warn and error levels, each taking a message with or without a
 * Throwable.
 */
package io.rollout.logging;

public interface Logger {

    void debug(String message);
    void debug(String message, Throwable error);
    void warn(String message);
    void warn(String message, Throwable error);
    void error(String message);
    void error(String message, Throwable error);
}
