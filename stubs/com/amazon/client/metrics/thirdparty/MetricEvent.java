/*
 * Stand-in for the device metrics client's event, which no registry serves: it holds the timers
 * and counters added to it.
 */
package com.amazon.client.metrics.thirdparty;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetricEvent {
    private final String mProgram;
    private final String mSource;
    private final Map<String, Long> mValues = new LinkedHashMap<>();

    MetricEvent(String program, String source) {
        mProgram = program;
        mSource = source;
    }

    public synchronized void addTimer(String name, long durationMs) {
        mValues.put(name, durationMs);
    }

    public synchronized void incrementCounter(String name, int count) {
        mValues.merge(name, (long) count, Long::sum);
    }

    @Override
    public synchronized String toString() {
        return mProgram + "/" + mSource + " " + mValues;
    }
}
