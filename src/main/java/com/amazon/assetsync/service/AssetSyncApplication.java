/*
 * Logs its creation, then asks Android to start AssetSyncService each time this application's
 * process is created.
 */
package com.amazon.assetsync.service;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.amazon.assetsync.log.Tag;

public class AssetSyncApplication extends Application {
    private static final String TAG = Tag.create(AssetSyncApplication.class);

    @Override
    public void onCreate() {
        Log.i(TAG, "Creating AssetSync Service");
        super.onCreate();
        // Placed after super.onCreate() so the application is set up before the start request.
        startService(new Intent(this, AssetSyncService.class));
    }
}
