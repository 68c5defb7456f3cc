/*
 * Checks that an AnalyticsReport survives a round trip through JSON bytes with its base, time and
 * every event field intact. Also checks that event JSON missing any one required key fails with
 * JSONException.
 */
package io.rollout.analytics.serialization;

import io.rollout.analytics.AnalyticsEvent;
import io.rollout.analytics.AnalyticsReport;
import io.rollout.analytics.AnalyticsReportBase;
import io.rollout.analytics.ImpressionEvent;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class SerializersTest {

    /**
     * The distinct id and experiment id are built from the flag, so every event in a report has
     * different field values.
     */
    private static ImpressionEvent event(long time, String flag, String value) {
        return new ImpressionEvent.Builder().withTime(time).withDistinctId("d-" + flag).withFlag(flag)
                .withValue(value).withExperimentId("x-" + flag).withExperimentVersion("0").build();
    }

    @Test
    public void reportRoundTripKeepsBaseTimeAndEvents() {
        AnalyticsReportBase base = new AnalyticsReportBase.Builder().withVersion("1.0").withRolloutKey("key")
                .withSdkVersion("2.0").withPlatform("Java").build();
        // 1L << 40 is 1099511627776, beyond int range, so the time must be kept as a long. The
        // value holds quotes and a non-ASCII letter to test escaping and encoding.
        ImpressionEvent[] events = {event(100L, "f1", "true"), event(1L << 40, "ns.f2", "\"quoted\" ü")};
        AnalyticsReport report = new AnalyticsReport(base, Arrays.<AnalyticsEvent>asList(events), 1234567890123L);
        AnalyticsReportJsonSerializer serializer = new AnalyticsReportJsonSerializer(new AnalyticsEventJsonSerializer());

        AnalyticsReport copy = serializer.fromJson(serializer.toBytes(report));

        assertEquals(base, copy.getBase());
        // 1234567890123 is also beyond int range, so the report time must be kept as a long.
        assertEquals(1234567890123L, copy.getTime());
        assertEquals(events.length, copy.getEvents().size());
        for (int i = 0; i < events.length; i++) {
            ImpressionEvent read = (ImpressionEvent) copy.getEvents().get(i);
            assertEquals(events[i].getTime(), read.getTime());
            assertEquals(events[i].getDistinctId(), read.getDistinctId());
            assertEquals(events[i].getFlag(), read.getFlag());
            assertEquals(events[i].getValue(), read.getValue());
            assertEquals(events[i].getExperimentId(), read.getExperimentId());
            assertEquals(events[i].getExperimentVersion(), read.getExperimentVersion());
            // The type is never set by the builder here, yet it must read back as "IMPRESSION".
            assertEquals("IMPRESSION", read.getType());
        }
    }

    @Test
    public void eventJsonMissingRequiredKeyThrowsJSONException() {
        AnalyticsEventJsonSerializer serializer = new AnalyticsEventJsonSerializer();
        for (String key : new String[]{"time", "distinctId", "flag", "value", "experimentId", "experimentVersion"}) {
            // The JSON is rebuilt on each pass, so exactly one key is missing at a time.
            JSONObject json = new JSONObject(serializer.toJson(event(1, "f", "v")));
            json.remove(key);
            try {
                serializer.fromJson(json.toString());
                fail("missing " + key);
            } catch (JSONException expected) {
            }
        }
    }
}
