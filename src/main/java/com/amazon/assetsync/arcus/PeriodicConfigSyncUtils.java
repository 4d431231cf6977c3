package com.amazon.assetsync.arcus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.amazon.assetsync.log.Tag;

/**
 * Schedules the broadcasts that make {@link ConfigurationSyncReceiver} sync the remote
 * configuration: the periodic sync, and the retries after a failed or throttled one.
 */
public final class PeriodicConfigSyncUtils {

    private static final String TAG = Tag.create(PeriodicConfigSyncUtils.class);

    /**
     * How long ConfigurationSyncService waits for a sync to end when the configuration names no
     * syncMaxDurationMillis: 60000 ms = 1 minute.
     */
    public static final long DEFAULT_SYNC_MAX_DURATION_MILLIS = 60000L;

    private PeriodicConfigSyncUtils() {}

    /**
     * Schedules the repeating ACTION_PERIODIC_SYNC broadcast at the configSyncRepeatIntervalMillis
     * of the configuration now loaded, 86400000 ms (24 h) when it names none. Scheduling again
     * replaces the earlier alarm.
     */
    public static void initPeriodicConfigSyncing(final Context context) {
        final long repeatInterval = RemoteConfigurationManagerUtils.createOrGetRemoteConfigManager(context)
                .openConfiguration().getAsJsonObject().optLong("configSyncRepeatIntervalMillis", 86400000L);
        Log.i(TAG, "Scheduling periodic configuration sync every " + repeatInterval + " ms");
        getAlarmManager(context).setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + repeatInterval, repeatInterval,
                createBroadcast(context, "com.amazon.assetsync.arcus.action.ACTION_PERIODIC_SYNC", 0));
    }

    /**
     * Schedules the periodic sync again, from the configuration that a sync has just brought.
     */
    public static void updatePeriodicConfigSyncingSchedule(final Context context) {
        initPeriodicConfigSyncing(context);
    }

    /**
     * Sends ACTION_RETRY_SYNC carrying the attempt number after waitPeriodMillis.
     */
    public static void scheduleSyncRetry(final Context context, final int attemptNumber, final long waitPeriodMillis) {
        Log.i(TAG, "Scheduling configuration sync attempt " + attemptNumber + " in " + waitPeriodMillis + " ms");
        getAlarmManager(context).set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + waitPeriodMillis,
                createBroadcast(context, "com.amazon.assetsync.arcus.action.ACTION_RETRY_SYNC", attemptNumber));
    }

    private static AlarmManager getAlarmManager(final Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent createBroadcast(final Context context, final String action, final int attemptNumber) {
        final Intent intent = new Intent(action);
        intent.setClass(context, ConfigurationSyncReceiver.class);
        intent.putExtra("com.amazon.assetsync.arcus.extra.SYNC_RETRY_ATTEMPT", attemptNumber);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
