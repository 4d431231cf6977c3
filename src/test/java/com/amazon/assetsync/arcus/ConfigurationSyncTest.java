/*
 * Exercises the remote configuration sync through its broadcast receiver and started service,
 * checking what it records in the default SharedPreferences, which alarms it schedules and what
 * ArcusUtil reads afterwards. setUp resets the shared TestSupport state, signs in and creates
 * AssetSyncService before the preferences are read. Each test writes a configuration file through
 * TestSupport, runs a sync and then asserts on the LAST_ATTEMPT and LAST_SUCCESS timestamps and on
 * alarms looked up by action. Those timestamps carry state from one sync to the next, so tests
 * clear the preferences whenever a following sync must not be skipped as too soon.
 */
package com.amazon.assetsync.arcus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.amazon.assetsync.TestSupport;
import com.amazon.assetsync.service.AssetSyncService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The remote configuration sync from its broadcasts, its schedule and retries, and ArcusUtil's
 * settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationSyncTest {
    /**
     * The receiver handles this action when a retry alarm fires, and the extra carries which
     * attempt the retry is.
     */
    private static final String RETRY = "com.amazon.assetsync.arcus.action.ACTION_RETRY_SYNC";
    private static final String ATTEMPT = "com.amazon.assetsync.arcus.extra.SYNC_RETRY_ATTEMPT";
    /**
     * Every sync that runs records LAST_ATTEMPT, but only a successful one sets LAST_SUCCESS, and
     * it uses the same time value.
     */
    private static final String LAST_ATTEMPT = "com.amazon.assetsync.arcus.pref.LAST_SYNC_ATTEMPT";
    private static final String LAST_SUCCESS = "com.amazon.assetsync.arcus.pref.LAST_SUCCESSFUL_SYNC";
    /**
     * This host differs from the default that ArcusUtil reports before any sync, so reading it
     * back shows the configuration was applied.
     */
    private static final String HOST = "https://host-local.example";

    private Application mApp;
    private SharedPreferences mPreferences;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.signIn(TestSupport.TOKEN);
        mApp = RuntimeEnvironment.getApplication();
        Robolectric.buildService(AssetSyncService.class).create();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mApp);
    }

    @Test
    public void periodicSyncBringsTheNewConfiguration() throws Exception {
        // These are the values before any sync: sync is disabled and the host is the default.
        assertFalse(ArcusUtil.isSyncEnabled());
        assertEquals("https://host-na.example", ArcusUtil.getHost());
        // writeConfiguration returns the file it wrote, and the test adds the repeat interval to
        // that same file so one sync picks up both settings.
        File file = TestSupport.writeConfiguration(HOST, new JSONObject().put("isSyncEnabled", true));
        JSONObject config = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Files.write(file.toPath(), config.put("configSyncRepeatIntervalMillis", 3600000L).toString()
                .getBytes(StandardCharsets.UTF_8));

        TestSupport.syncConfiguration();

        assertTrue(mPreferences.getLong(LAST_SUCCESS, 0) > 0);
        assertEquals(mPreferences.getLong(LAST_SUCCESS, 0), mPreferences.getLong(LAST_ATTEMPT, 0));
        assertTrue(ArcusUtil.isSyncEnabled());
        assertEquals(HOST, ArcusUtil.getHost());
        // The periodic alarm repeats at the configured 3600000 ms rather than at a default.
        assertEquals(3600000L,
                TestSupport.scheduledAlarm("com.amazon.assetsync.arcus.action.ACTION_PERIODIC_SYNC").getIntervalMs());
    }

    @Test
    public void secondSyncWithinTheRetryIntervalIsSkipped() throws Exception {
        File file = TestSupport.writeConfiguration(HOST, new JSONObject());
        TestSupport.syncConfiguration();
        long attempt = mPreferences.getLong(LAST_ATTEMPT, 0);

        // With the file gone, any fetch would fail, so an unchanged LAST_ATTEMPT and no retry
        // alarm show that the second sync never fetched.
        file.delete();
        TestSupport.syncConfiguration();

        assertEquals(attempt, mPreferences.getLong(LAST_ATTEMPT, 0));
        assertNull("nothing was fetched, so nothing failed", TestSupport.scheduledAlarm(RETRY));
    }

    @Test
    public void failedFetchSchedulesRetriesUpToTheLimit() throws Exception {
        // A file URI that does not exist makes the fetch fail.
        System.setProperty("assetsync.remoteconfig.url", new File("missing-config.json").toURI().toString());

        TestSupport.syncConfiguration();

        assertTrue(mPreferences.getLong(LAST_ATTEMPT, 0) > 0);
        assertEquals(0, mPreferences.getLong(LAST_SUCCESS, 0));
        ShadowAlarmManager.ScheduledAlarm retry = TestSupport.scheduledAlarm(RETRY);
        // The first retry alarm carries attempt 1.
        assertEquals(1, shadowOf(retry.operation).getSavedIntent().getIntExtra(ATTEMPT, -1));
        assertTrue("the retry comes once the retry interval has passed, so it is not skipped",
                retry.getTriggerAtMs() >= SystemClock.elapsedRealtime() + 32768);

        // Cancelling the pending retry and clearing the preferences mean the next run is not
        // skipped, and any retry alarm found afterwards must be new.
        mApp.getSystemService(AlarmManager.class).cancel(retry.operation);
        mPreferences.edit().clear().commit();
        // Attempt 3 is sent straight to the receiver; it still runs and fails, yet no further
        // retry is scheduled after it.
        mApp.sendBroadcast(new Intent(RETRY).setClass(mApp, ConfigurationSyncReceiver.class).putExtra(ATTEMPT, 3));
        TestSupport.runStartedService(ConfigurationSyncService.class);

        assertTrue("the last attempt ran", mPreferences.getLong(LAST_ATTEMPT, 0) > 0);
        assertNull(TestSupport.scheduledAlarm(RETRY));
    }

    @Test
    public void configurationWithoutAssetSyncDetailsLeavesTheDefaults() throws Exception {
        // Without a host this file holds no asset sync details, so maxAuthRetries stays at its
        // default of 1.
        TestSupport.writeConfiguration(new JSONObject().put("configSyncRepeatIntervalMillis", 3600000L));

        TestSupport.syncConfiguration();
        assertEquals(1, ArcusUtil.getMaxAuthRetries());

        // Clearing the preferences lets this second sync run even though it falls within the retry
        // interval.
        TestSupport.writeConfiguration(HOST, new JSONObject().put("maxAuthRetries", 2));
        mPreferences.edit().clear().commit();
        TestSupport.syncConfiguration();
        assertEquals(2, ArcusUtil.getMaxAuthRetries());
    }

    @Test
    public void settingsOfAnotherTypeOrUnmappedFallBackToDefaults() throws Exception {
        // Each value here has a JSON type other than the one its setting reads, except
        // syncJobIntervalSec, which is an int and is kept as 100.
        TestSupport.writeConfiguration(HOST, new JSONObject()
                .put("maxAuthRetries", "2")
                .put("isSyncEnabled", "true")
                .put("versionSegment", 2)
                .put("dataStreamBufferSize", 1.5)
                .put("syncJobIntervalSec", 100));
        TestSupport.syncConfiguration();
        // An unmapped value for this property leaves getHost returning the default host.
        System.setProperty("assetsync.map.pfm", "PFM-WITHOUT-REGION");

        assertEquals(1, ArcusUtil.getMaxAuthRetries());
        assertFalse(ArcusUtil.isSyncEnabled());
        assertEquals("v1", ArcusUtil.getVersionSegment());
        assertEquals(65536, ArcusUtil.getDataStreamBufferSize());
        assertEquals(100, ArcusUtil.getSyncInterval());
        assertEquals("https://host-na.example", ArcusUtil.getHost());
    }
}
