/*
 * Runs when WorkManager fires the daily request and hands the sync to AssetSyncSyncService through
 * an intent whose PERIODIC_SYNC action becomes the sync action and metric name in performSync.
 */
package com.amazon.assetsync.sync;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.amazon.assetsync.log.Tag;

/**
 * AssetPeriodicSyncWorker class will get triggered every day.
 * It will call AssetSyncSyncService to perform fresh sync for Asset Sync.
 */
public class AssetPeriodicSyncWorker extends Worker {

    private final static String TAG = Tag.create(AssetPeriodicSyncWorker.class);

    public AssetPeriodicSyncWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.i(TAG, "Received work request by work manager, starting sync service.");
        Intent syncServiceIntent = new Intent();
        syncServiceIntent.setAction("com.amazon.assetsync.PERIODIC_SYNC");
        syncServiceIntent.setClass(getApplicationContext(), AssetSyncSyncService.class);
        getApplicationContext().startService(syncServiceIntent);
        // Success is reported as soon as the service start is requested, not when the sync
        // finishes, so sync failures never make WorkManager retry.
        return ListenableWorker.Result.success();
    }
}
