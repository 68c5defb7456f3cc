/*
 * Adapts the SDK's Logger interface to a single java.util.logging logger, and getLogger returns
 * that same instance to every caller.
 */
package io.rollout.logging;

import java.util.logging.Level;

/**
 * Holds the SDK's one logger, which writes through java.util.logging under "io.rollout":
 * debug is FINE, warn is WARNING and error is SEVERE.
 */
public class Logging {

    private static final java.util.logging.Logger julLogger = java.util.logging.Logger.getLogger("io.rollout");

    /**
     * Level filtering and handlers come from the java.util.logging configuration of "io.rollout".
     * Under the default configuration the root level is INFO, so debug messages at FINE are
     * dropped.
     */
    private static final Logger logger = new Logger() {
        @Override
        public void debug(String message) {
            julLogger.log(Level.FINE, message);
        }

        @Override
        public void debug(String message, Throwable error) {
            julLogger.log(Level.FINE, message, error);
        }

        @Override
        public void warn(String message) {
            julLogger.log(Level.WARNING, message);
        }

        @Override
        public void warn(String message, Throwable error) {
            julLogger.log(Level.WARNING, message, error);
        }

        @Override
        public void error(String message) {
            julLogger.log(Level.SEVERE, message);
        }

        @Override
        public void error(String message, Throwable error) {
            julLogger.log(Level.SEVERE, message, error);
        }
    };

    public static Logger getLogger() {
        return logger;
    }
}
