/*
 * Checks the start-up chain under Robolectric: the application's start of AssetSyncService is read
 * back from the shadow, the service is then created from that intent, and its onCreate must have
 * set the app context, started metrics and scheduled the periodic configuration sync.
 */
package com.amazon.assetsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.amazon.assetsync.arcus.ArcusUtil;
import com.amazon.assetsync.metrics.MetricUtils;
import com.amazon.assetsync.service.AssetSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the host creates the application from the manifest, and it starts the service.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void applicationStartsTheServiceWhichStartsMetricsAndArcus() {
        Application app = RuntimeEnvironment.getApplication();
        // Only the first started service is checked, and it must be AssetSyncService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AssetSyncService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(AssetSyncService.class, started).create();

        assertEquals(app, AssetSyncService.getAppContext());
        // Recording a metric must not throw once MetricUtils.init has run.
        MetricUtils.recordCountIncrementByOne("StartTest", "started");
        // 86400000 ms is 24 h, the interval used when the loaded configuration names no
        // configSyncRepeatIntervalMillis.
        assertEquals(86400000L,
                TestSupport.scheduledAlarm("com.amazon.assetsync.arcus.action.ACTION_PERIODIC_SYNC").getIntervalMs());
        assertEquals("v1", ArcusUtil.getVersionSegment());
        assertEquals(2592000, ArcusUtil.getSyncInterval());
        assertFalse(ArcusUtil.isSyncEnabled());
    }
}
