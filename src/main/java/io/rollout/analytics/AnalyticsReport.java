/*
 * Holds the shared base fields, a batch of events and a send time in final fields, and compares
 * reports by all three.
 */
package io.rollout.analytics;

import java.util.List;

/**
 * Report of analytics events sent to the server
 */
public class AnalyticsReport {
    // base report
    private final AnalyticsReportBase base;
    // events
    private final List<AnalyticsEvent> events;
    // time
    private final long time;

    public AnalyticsReport(AnalyticsReportBase base, List<AnalyticsEvent> events, long time) {
        this.base = base;
        this.events = events;
        this.time = time;
    }

    public AnalyticsReportBase getBase() {
        return base;
    }

    public List<AnalyticsEvent> getEvents() {
        return events;
    }

    public long getTime() {
        return time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AnalyticsReport that = (AnalyticsReport) o;

        // A null field counts as equal only to null, which matches hashCode using 0 for it.
        if (base != null ? !base.equals(that.base) : that.base != null) return false;
        if (time != that.time) return false;
        if (events != null) {
            return events.equals(that.events);
        } else return that.events == null;
    }

    @Override
    public int hashCode() {
        int result = base != null ? base.hashCode() : 0;
        result = 31 * result + (events != null ? events.hashCode() : 0);
        // Folds the 64-bit time into an int by XORing its high and low halves. For time = 2^32 + 5
        // the halves are 1 and 5, giving 4.
        result = 31 * result + (int) (time ^ (time >>> 32));
        return result;
    }
}
