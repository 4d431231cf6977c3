/*
 * Forwards boot-completed and com.amazon.intent.SYNC broadcasts to AssetSyncSyncService, reusing
 * the received intent so its action becomes the sync action.
 */
package com.amazon.assetsync.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.assetsync.log.Tag;

import java.util.Arrays;
import java.util.List;

public class AssetSyncSyncReceiver extends BroadcastReceiver {

    private static final String TAG = Tag.create(AssetSyncSyncReceiver.class);
    private static final List<String> SYNC_TRIGGER_ACTIONS = Arrays.asList(Intent.ACTION_BOOT_COMPLETED, "com.amazon.intent.SYNC");

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        Log.i(TAG, intentAction);
        // Any other action, including a null one, is logged and ignored.
        if (SYNC_TRIGGER_ACTIONS.contains(intentAction)) {
            Log.i(TAG, "Starting sync service due to " + intentAction);
            // Retargets the broadcast intent itself, so its action and extras travel unchanged to
            // the service.
            intent.setClass(context, AssetSyncSyncService.class);
            context.startService(intent);
        }
    }
}
