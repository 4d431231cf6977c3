/*
 * Records counter and timer metrics under one fixed program name without blocking the caller. init
 * must run before any record call: it creates the metrics factory and the executor, and calling a
 * record method while sExecutor is still null throws NullPointerException. Each record call queues
 * a task. When the task runs, it builds a MetricEvent for the given source, adds a counter or
 * timer (with "_test" appended on userdebug builds) and records it. If no factory exists when the
 * task runs, the metric is logged as an error and dropped.
 */
package com.amazon.assetsync.metrics;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.amazon.assetsync.log.Tag;
import com.amazon.client.metrics.thirdparty.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.thirdparty.MetricEvent;
import com.amazon.client.metrics.thirdparty.MetricsFactory;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class MetricUtils {
    /**
     * Null until init; all record methods submit their tasks here.
     */
    private static Executor sExecutor;
    private static final String TAG = Tag.create(MetricUtils.class);
    private static final String MY_PROGRAM = "CommonSpeechMiddleware_AssetSync";
    /**
     * Read once at class load from the build type, so every metric name in a process gets the same
     * suffix choice.
     */
    private static final boolean useTestMetrics = "userdebug".equals(Build.TYPE);
    private static MetricsFactory sMetricFactory;

    /** Initialize with Context
     */
    public static void init(Context context) {
        // Both null checks make repeat init calls harmless: a later call with a different context
        // keeps the first factory.
        if (sMetricFactory == null) {
            Log.d(TAG, "init Context=" + context + ", program=" + MY_PROGRAM);
            sMetricFactory = AndroidMetricsFactoryImpl.getInstance(context);
        }
        // Metrics are recorded one at a time on a low-priority background thread, so callers never
        // block on recording. The thread is made once a process.
        if (sExecutor == null) {
            ThreadFactory metricsThreadFactory = new ThreadFactoryBuilder().setPriority(Thread.MIN_PRIORITY).build();
            sExecutor = Executors.newSingleThreadExecutor(metricsThreadFactory);
        }
    }

    /**Increment a count by one
     */
    public static void recordCountIncrementByOne(final String source, final String metric) {
        recordCount(source, metric, 1);
    }

    /** Increment a count by one
     */
    public static void recordFailure (final String source, final String metric) {
        // Does exactly what recordCountIncrementByOne does, adding 1 to the named counter, with no
        // separate failure marker.
        recordCount(source, metric, 1);
    }

    /**
     * For example, "download" becomes "download_test" on a userdebug build and stays "download"
     * otherwise.
     */
    private static String decorateMetric(final String metric) {
        // Decorate as _test on userdebug builds.
        return useTestMetrics ? metric + "_test" : metric;
    }

    /** Record a Duration metric
     */
    public static void recordDuration(final String source, final String metric, final long duration) {
        sExecutor.execute(new Runnable(){
            @Override
            public void run(){
                // Negative durations are dropped silently; zero is still recorded.
                if ( duration >= 0) {

                    MetricEvent me = createMetric(source);
                    if (me == null) {
                        Log.e(TAG, "Metric Event is null");
                    }
                    else {
                        me.addTimer(decorateMetric(metric), duration);
                        sMetricFactory.record(me);
                        Log.d(TAG, "recorded " + me + ": timeTaken:" + duration);
                    }
                }
            }
        });
    }

    /** Utility to calculate the time spent between a given start time and current time
     *
     * @return elapsed time in milliseconds
     */
    public static long getDurationGivenStart(final long startTimeInNano) {
        // The start value must come from System.nanoTime. For example, a start of 1000000000 and a
        // current time of 3500000000 give 2500000000 / 1000000 = 2500 ms; integer division drops
        // partial milliseconds.
        return (System.nanoTime() - startTimeInNano) / (1000 * 1000);
    }

    private static void recordCount(final String source, final String metricName, final int count) {
        sExecutor.execute(new Runnable(){
            @Override
            public void run() {
                MetricEvent me = createMetric(source);
                if (me == null) {
                    Log.e(TAG, "Metric Event is null");
                } else {
                    me.incrementCounter(decorateMetric(metricName), count);
                    sMetricFactory.record(me);
                    Log.d(TAG, "recorded " + me + ": metricName:" + metricName);
                }
            }
        });
    }

    /**
     * Returns null when no factory has been set; both callers log that case and record nothing.
     */
    private static MetricEvent createMetric(final String source) {
        Log.d(TAG, "createMetric program:" + MY_PROGRAM + " source:" + source);
        MetricEvent me = null;
        if (sMetricFactory == null) {
            Log.d(TAG, "Null metric factory!");
        }
        else {
            me = sMetricFactory.createMetricEvent(MY_PROGRAM, source);
        }
        return me;
    }

}
