package io.rollout.reporting;

import io.rollout.configuration.BUID;
import io.rollout.logging.Logging;
import okhttp3.OkHttpClient;

/**
 * The outside error-reporting service the client was made for is not rebuilt here: a report goes
 * to the log at error level, with the buid and the lib version.
 */
public class ErrorReporter {

    /**
     * Kept for that service's requests; nothing is sent over it.
     */
    private final OkHttpClient httpClient;
    private final DeviceProperties deviceProperties;
    private final BUID buid;

    public ErrorReporter(OkHttpClient httpClient, DeviceProperties deviceProperties, BUID buid) {
        this.httpClient = httpClient;
        this.deviceProperties = deviceProperties;
        this.buid = buid;
    }

    /**
     * For example, "Fetch failed" is logged as "Fetch failed (buid: <buid value>, lib: 1.0.0)". A
     * percent sign in message is printed as it is, since message is a format argument, not the
     * format.
     */
    public void report(String message, Exception ex) {
        Logging.getLogger().error(String.format("%s (buid: %s, lib: %s)",
                message, buid.getValue(), deviceProperties.getLibVersion()), ex);
    }
}
