/*
 * Stand-in for the device metrics client, which no registry serves.
 */
package com.amazon.client.metrics.thirdparty;

public interface MetricsFactory {
    MetricEvent createMetricEvent(String program, String source);

    void record(MetricEvent event);
}
