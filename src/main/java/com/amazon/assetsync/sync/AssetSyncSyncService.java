/*
 * Receives sync intents from the receiver and the periodic worker and runs performSync with the
 * intent's action as the sync trigger.
 */
package com.amazon.assetsync.sync;

import android.content.Intent;
import android.util.Log;

import com.amazon.assetsync.log.Tag;
import com.amazon.assetsync.service.AssetSyncService;

public class AssetSyncSyncService extends AssetSyncService {

    private final static String TAG = Tag.create(AssetSyncSyncService.class);

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate() of sync job");
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This action names the metric counter; a null or blank action makes the context
        // constructor throw, which performSync catches before it reschedules.
        String syncAction = intent.getAction();
        Log.i(TAG, "Handling sync request for Assets, triggered by: " + syncAction);
        //perform all sync operations in single method to be invoked from onHandleIntent method here
        AssetPeriodicSyncScheduler.performSync(getApplicationContext(), syncAction);
    }

}
