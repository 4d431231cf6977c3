/*
 * Runs one sync pass and then makes sure the daily background job is queued. performSync asks
 * AssetSyncSyncUtil whether a sync is due. If it is, performSync counts the trigger under its
 * action name, fetches the asset manifest and stores the completion time in preferences. Any
 * exception is logged and swallowed, and the finally block always calls schedulePeriodicJob.
 * Scheduling uses a unique work name with KEEP, so repeated calls leave one periodic job in place.
 */
package com.amazon.assetsync.sync;

import android.content.Context;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.amazon.assetsync.AssetSyncServer;
import com.amazon.assetsync.log.Tag;
import com.amazon.assetsync.metrics.MetricUtils;

import java.util.concurrent.TimeUnit;

public class AssetPeriodicSyncScheduler {
    private final static String TAG = Tag.create(AssetPeriodicSyncScheduler.class);
    /**
     * Counts are reported under the AssetSyncSyncUtil class name, not this class's name.
     */
    private static final String METRIC_SOURCE = AssetSyncSyncUtil.class.getSimpleName();
    /**
     * Both static fields are replaced on every performSync call.
     */
    private static SharedPreferenceUtil sharedPreferenceUtil;
    private static AssetSyncServer sAssetSyncServer;
    /**
     * Sync Assets if a sync is needed, then reschedule the periodic job.
     * @param context Application Context
     * @param syncAction Type of sync action (Boot or configured sync recurrence)
     */
    public static void performSync(Context context, String syncAction) {
        sAssetSyncServer = new AssetSyncServer(context);
        sharedPreferenceUtil = new SharedPreferenceUtil(context);
        try {
            Log.i(TAG, "Sync request by sync action:" + syncAction);
            // Throws IllegalArgumentException for a blank action; the catch below logs it, so sync
            // is skipped but rescheduling still happens.
            AssetSyncSyncContext assetSyncSyncContext = new AssetSyncSyncContext(context, syncAction);
            if (AssetSyncSyncUtil.isSyncNeeded(assetSyncSyncContext)) {
                MetricUtils.recordCountIncrementByOne(METRIC_SOURCE, syncAction);
                Log.i(TAG, "Performing sync for assets.");
                sAssetSyncServer.getAssetManifest();
                Log.i(TAG, "onPerformSync Complete");
                // Written only after getAssetManifest returns normally, so a failed fetch keeps
                // the old time and the next check still sees the interval as elapsed.
                sharedPreferenceUtil.setLastSyncTime(System.currentTimeMillis());
            }
        }catch (Exception exception) {
            Log.e(TAG, "Exception while performing sync job for asset sync: " + exception);
        } finally {
            schedulePeriodicJob(context);
        }
    }
    /**
     * Schedules a Periodic Job every day.
     * @param context Application Context
     */
    public static void schedulePeriodicJob(Context context) {
        Log.i(TAG, "Scheduling sync job for next time, after 24 Hours.");
        PeriodicWorkRequest assetSyncWorkRequest = new PeriodicWorkRequest.Builder(
                AssetPeriodicSyncWorker.class, 24*60, TimeUnit.MINUTES).build();
        WorkManager workManager =  WorkManager.getInstance();
        if(workManager == null) {
            WorkManager.initialize(context, new Configuration.Builder().build());
        }
        // Since every performSync ends here, KEEP leaves an existing schedule untouched instead of
        // restarting its 24-hour period on each run.
        WorkManager.getInstance().enqueueUniquePeriodicWork("asset_sync_work_manager_tag",
                ExistingPeriodicWorkPolicy.KEEP, assetSyncWorkRequest);
    }
}
