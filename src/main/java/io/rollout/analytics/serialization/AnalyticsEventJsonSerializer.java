/*
 * Converts analytics events to and from JSON text and UTF-8 bytes. Byte input is decoded to a
 * string, parsed into a JSONObject, and then rebuilt through an ImpressionEvent builder. Output
 * goes the other way: the event becomes a JSONObject, then a string, then bytes. The protected
 * JSONObject-level methods let the report serializer embed events directly in its own JSON without
 * a string round trip.
 */
package io.rollout.analytics.serialization;

import io.rollout.analytics.AnalyticsEvent;
import io.rollout.analytics.ImpressionEvent;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEventJsonSerializer implements Serializer<AnalyticsEvent> {

    public static final Charset UTF_8 = Charset.forName("UTF-8");

    public static final String TIME = "time";
    public static final String DISTINCT_ID = "distinctId";
    public static final String FLAG = "flag";
    public static final String VALUE = "value";
    public static final String EXPERIMENT_ID = "experimentId";
    public static final String EXPERIMENT_VERSION = "experimentVersion";
    public static final String EVENT_TYPE = "type";

    /**
     * Always builds an ImpressionEvent. Each getLong or getString call throws JSONException when
     * its key is absent, so all six keys are required. The "type" key that toJsonObject writes is
     * never read back.
     */
    protected AnalyticsEvent fromJson(JSONObject analyticsEventJson) {
        ImpressionEvent.Builder builder = new ImpressionEvent.Builder();

        builder.withTime(analyticsEventJson.getLong(TIME));
        builder.withDistinctId(analyticsEventJson.getString(DISTINCT_ID));
        builder.withExperimentId(analyticsEventJson.getString(EXPERIMENT_ID));
        builder.withExperimentVersion(analyticsEventJson.getString(EXPERIMENT_VERSION));
        builder.withFlag(analyticsEventJson.getString(FLAG));
        builder.withValue(analyticsEventJson.getString(VALUE));

        return builder.build();
    }

    @Override
    public AnalyticsEvent fromJson(String analyticsEventJson) {
        // Malformed text makes the JSONObject constructor throw JSONException before any field is
        // read.
        JSONObject analyticsEventJSONObject = new JSONObject(analyticsEventJson);

        return fromJson(analyticsEventJSONObject);
    }

    @Override
    public AnalyticsEvent fromJson(byte[] analyticsEventJsonBytes) throws JSONException {
        // Bytes are decoded as UTF-8, matching the encoding that toBytes uses.
        return fromJson(new String(analyticsEventJsonBytes, UTF_8));
    }

    /**
     * The event must be an ImpressionEvent, or the cast throws ClassCastException. Besides the six
     * fields that fromJson reads, it also writes the event's type.
     */
    protected JSONObject toJsonObject(AnalyticsEvent event) {
        JSONObject analyticsEventJsonObject = new JSONObject();

        ImpressionEvent impressionEvent = (ImpressionEvent)event;

        analyticsEventJsonObject.put(TIME, impressionEvent.getTime());
        analyticsEventJsonObject.put(FLAG, impressionEvent.getFlag());
        analyticsEventJsonObject.put(VALUE, impressionEvent.getValue());
        analyticsEventJsonObject.put(DISTINCT_ID, impressionEvent.getDistinctId());
        analyticsEventJsonObject.put(EXPERIMENT_ID, impressionEvent.getExperimentId());
        analyticsEventJsonObject.put(EXPERIMENT_VERSION, impressionEvent.getExperimentVersion());
        analyticsEventJsonObject.put(EVENT_TYPE, impressionEvent.getType());

        return analyticsEventJsonObject;
    }

    @Override
    public String toJson(AnalyticsEvent analyticsEvent) {
        return toJsonObject(analyticsEvent).toString();
    }

    @Override
    public byte[] toBytes(AnalyticsEvent analyticsEvent) throws JSONException {
        // Encodes the serialized string as UTF-8, so toBytes followed by fromJson(byte[])
        // round-trips through the same charset.
        return toJson(analyticsEvent).getBytes(UTF_8);
    }
}
