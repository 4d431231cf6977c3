/*
 * Turns broadcast events into configuration-sync requests by starting ConfigurationSyncService
 * with a retry-attempt count. Periodic, boot and connectivity broadcasts start a fresh sync with
 * attempt 0; retry broadcasts pass along the attempt number they carry; other actions are only
 * logged.
 */
package com.amazon.assetsync.arcus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.assetsync.log.Tag;

/**
 * Receiver entry point which schedules configuration sync
 */
public class ConfigurationSyncReceiver extends BroadcastReceiver {

    private static final String TAG = Tag.create(ConfigurationSyncReceiver.class);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        Log.d(TAG, "Received event " + action);
        if ("com.amazon.assetsync.arcus.action.ACTION_PERIODIC_SYNC".equals(action) ||
                "android.intent.action.BOOT_COMPLETED".equals(action) ||
                "android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
            requestSync(context, 0);
        } else if ("com.amazon.assetsync.arcus.action.ACTION_RETRY_SYNC".equals(action)) {
            Log.i(TAG, "Requesting sync retry.");
            // A missing extra defaults to 0, so a retry broadcast without it is treated like a
            // first attempt.
            requestSync(context, intent.getIntExtra("com.amazon.assetsync.arcus.extra.SYNC_RETRY_ATTEMPT", 0));
        } else {
            Log.w(TAG, "Ignoring event " + action);
        }
    }

    private void requestSync(final Context context, final int retryAttempt) {
        Log.i(TAG, "Requesting sync.");
        final Intent syncIntent = new Intent("com.amazon.assetsync.arcus.action.SYNC_CONFIG");
        // The explicit class sends the intent only to ConfigurationSyncService, which can still
        // read the action.
        syncIntent.setClass(context, ConfigurationSyncService.class);
        syncIntent.putExtra("com.amazon.assetsync.arcus.extra.SYNC_RETRY_ATTEMPT", retryAttempt);
        context.startService(syncIntent);
    }
}
