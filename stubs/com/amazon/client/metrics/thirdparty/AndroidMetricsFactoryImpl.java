/*
 * Stand-in for the device metrics client, which no registry serves: it logs each event it records
 * instead of sending it.
 */
package com.amazon.client.metrics.thirdparty;

import android.content.Context;
import android.util.Log;

public class AndroidMetricsFactoryImpl implements MetricsFactory {
    private static final String TAG = "MetricsStandIn";
    private static final AndroidMetricsFactoryImpl INSTANCE = new AndroidMetricsFactoryImpl();

    public static MetricsFactory getInstance(Context context) {
        return INSTANCE;
    }

    @Override
    public MetricEvent createMetricEvent(String program, String source) {
        return new MetricEvent(program, source);
    }

    @Override
    public void record(MetricEvent event) {
        Log.i(TAG, "Recorded " + event);
    }
}
