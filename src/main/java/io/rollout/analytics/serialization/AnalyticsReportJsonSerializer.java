/*
 * Converts an analytics report to and from JSON. The report's base metadata becomes top-level
 * keys, the report time sits beside them, and the events form a JSON array under "events". Each
 * array element is handled by the injected AnalyticsEventJsonSerializer through its
 * JSONObject-level methods. Every event in a report therefore follows the event serializer's
 * format and its requirement that events be ImpressionEvents.
 */
package io.rollout.analytics.serialization;

import io.rollout.analytics.AnalyticsEvent;
import io.rollout.analytics.AnalyticsReport;
import io.rollout.analytics.AnalyticsReportBase;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsReportJsonSerializer implements Serializer<AnalyticsReport> {

    public static final Charset UTF_8 = Charset.forName("UTF-8");

    public static final String ANALYTICS_VERSION = "analyticsVersion";
    public static final String TIME = "time";
    public static final String SDK_VERSION = "sdkVersion";
    public static final String ROLLOUT_KEY = "rolloutKey";
    public static final String PLATFORM = "platform";
    public static final String EVENTS = "events";
    // These members exist in the AnalyticsEvent
    public static final String DISTINCT_ID = "distinctId";
    public static final String FLAG = "flag";
    public static final String VALUE = "value";
    public static final String EXPERIMENT_ID = "experimentId";
    public static final String EXPERIMENT_VERSION = "experimentVersion";
    public static final String EVENT_TYPE = "type";

    /**
     * Set only by the constructor and used for every event in both directions. A null serializer
     * fails only once a report has at least one event.
     */
    private AnalyticsEventJsonSerializer eventSerializer;

    public AnalyticsReportJsonSerializer(AnalyticsEventJsonSerializer eventsSerializer) {
        this.eventSerializer = eventsSerializer;
    }

    @Override
    public AnalyticsReport fromJson(String jsonString) throws JSONException {
        AnalyticsReportBase.Builder baseBuilder = new AnalyticsReportBase.Builder();

        JSONObject analyticsReportJsonObject = new JSONObject(jsonString);

        long time = analyticsReportJsonObject.getLong(TIME);
        baseBuilder.withVersion(analyticsReportJsonObject.getString(ANALYTICS_VERSION));
        baseBuilder.withSdkVersion(analyticsReportJsonObject.getString(SDK_VERSION));
        baseBuilder.withRolloutKey(analyticsReportJsonObject.getString(ROLLOUT_KEY));
        baseBuilder.withPlatform(analyticsReportJsonObject.getString(PLATFORM));

        AnalyticsReportBase base = baseBuilder.build();

        // An empty "events" array yields an empty list, not null.
        List<AnalyticsEvent> events = parseEvents(analyticsReportJsonObject.getJSONArray(EVENTS));

        return new AnalyticsReport(base, events, time);
    }

    /**
     * Keeps the array order. Each element must be a JSON object, or getJSONObject throws, and each
     * element is handed to the event serializer's protected fromJson(JSONObject).
     */
    private List<AnalyticsEvent> parseEvents(JSONArray eventsJson) {
        List<AnalyticsEvent> events = new ArrayList<AnalyticsEvent>(eventsJson.length());

        for (int i = 0; i < eventsJson.length(); i++) {
            JSONObject eventJson = eventsJson.getJSONObject(i);
            AnalyticsEvent event = eventSerializer.fromJson(eventJson);
            events.add(event);
        }

        return events;
    }

    @Override
    public AnalyticsReport fromJson(byte[] analyticsReportJsonBytes) throws JSONException {
        return fromJson(new String(analyticsReportJsonBytes, UTF_8));
    }

    @Override
    public String toJson(AnalyticsReport report) throws JSONException {
        JSONObject analyticsReportJsonObject = new JSONObject();

        AnalyticsReportBase base = report.getBase();
        analyticsReportJsonObject.put(ANALYTICS_VERSION, base.getAnalyticsVersion());
        analyticsReportJsonObject.put(SDK_VERSION, base.getSdkVersion());
        analyticsReportJsonObject.put(PLATFORM, base.getPlatform());
        analyticsReportJsonObject.put(ROLLOUT_KEY, base.getRolloutKey());

        analyticsReportJsonObject.put(TIME, report.getTime());

        analyticsReportJsonObject.put(EVENTS, serializeEvents(report.getEvents()));
        return analyticsReportJsonObject.toString();
    }
    /**
     * Uses toJsonObject rather than toJson, so events are embedded as nested objects instead of
     * quoted strings. Builds the list first and wraps it in one JSONArray, keeping the event
     * order. For example, two events give an array of two objects, each carrying its own "type"
     * key.
     */
    private JSONArray serializeEvents(List<AnalyticsEvent> events) {
        List<JSONObject> eventsJson = new ArrayList<JSONObject>(events.size());

        for (int i = 0; i < events.size(); i++) {
            AnalyticsEvent event = events.get(i);

            JSONObject eventJson = eventSerializer.toJsonObject(event);
            eventsJson.add(eventJson);
        }

        return new JSONArray(eventsJson);
    }

    @Override
    public byte[] toBytes(AnalyticsReport report) throws JSONException {
        // UTF-8 encoding of toJson, the counterpart of fromJson(byte[]).
        return toJson(report).getBytes(UTF_8);
    }
}
