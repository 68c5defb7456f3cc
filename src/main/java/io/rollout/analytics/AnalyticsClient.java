/*
 * Posts a batch of analytics events to the impression URL as one JSON report over OkHttp. A
 * non-successful HTTP status is reported as false, and network errors reach the caller as
 * IOException. Each call stamps the report with the current time and wraps the base fields given
 * at construction.
 */
package io.rollout.analytics;

import io.rollout.analytics.serialization.AnalyticsReportJsonSerializer;
import io.rollout.logging.Logging;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.List;

/**
 * Class that is responsible for pushing new events to server
 */
public class AnalyticsClient {
    /**
     * Content type sent with every report body, so the JSON text is encoded as UTF-8.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final OkHttpClient client;
    private final String url;
    private AnalyticsReportJsonSerializer serializer;
    private AnalyticsReportBase reportBase;

    public AnalyticsClient(AnalyticsReportBase reportBase, AnalyticsReportJsonSerializer serializer, String impressionUrl, OkHttpClient client) {
        this.client = client;
        this.url = impressionUrl;
        this.reportBase = reportBase;
        this.serializer = serializer;
    }

    /**
     * send events to analytics server
     *
     * @param events events to send
     * @return true on success, false when the server response is not successful
     * @throws IOException on network errors
     */
    public boolean send(List<AnalyticsEvent> events) throws IOException {
        // The report is stamped when send is called, so a batch that stays queued and is sent
        // again carries a new time on each attempt.
        long impressionTime = System.currentTimeMillis();
        AnalyticsReport report = new AnalyticsReport(reportBase, events, impressionTime);
        String json = serializer.toJson(report);
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        // Stays null if execute throws, so the finally block closes only a response that was
        // received. Closing it releases the connection on both return paths.
        Response response = null;
        try {
            Logging.getLogger().debug("Sending http analytics events: " + json);
            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                Logging.getLogger().debug("Sending http analytics events failed");
                return false;
            }
            Logging.getLogger().debug("Sending http analytics events succeeded");
            return true;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }
}
