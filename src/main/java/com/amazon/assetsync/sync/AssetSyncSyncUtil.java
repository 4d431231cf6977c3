package com.amazon.assetsync.sync;

import android.util.Log;

import com.amazon.assetsync.arcus.ArcusUtil;
import com.amazon.assetsync.log.Tag;

public class AssetSyncSyncUtil {

    private final static String TAG = Tag.create(AssetSyncSyncUtil.class);

    private AssetSyncSyncUtil() {}

    /**
     * The checks run in this order: mobile network, sync enabled flag, interval. Only when all
     * three pass does this return true.
     */
    public static boolean isSyncNeeded(AssetSyncSyncContext assetSyncSyncContext) {
        Log.i(TAG, "Checking if sync is needed or not");
        if (assetSyncSyncContext.isConnectedToWan()) {
            Log.i(TAG, "Customer is on WAN. Skipping sync");
        } else if (!ArcusUtil.isSyncEnabled()) {
            Log.i(TAG, "Sync is disabled from arcus");
        } else {
            SharedPreferenceUtil preferenceUtil = new SharedPreferenceUtil(assetSyncSyncContext.getContext());
            Long lastSyncTime = preferenceUtil.getLastSyncTime();
            int syncInterval = ArcusUtil.getSyncInterval();
            if (!checkTimeElapsedGreaterThanSyncInterval(lastSyncTime, syncInterval)) {
                Log.i(TAG, "Not syncing, because time elapsed from last sync is less than sync interval");
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * 1. Get current time
     * 2. Calculate time elapsed since last sync by subtracting last sync time from current time
     * 3. Compare time elapsed with the sync interval (given in seconds)
     * @return true if time elapsed between current time and last sync time is greater than sync interval
     */
    public static boolean checkTimeElapsedGreaterThanSyncInterval(long lastSyncTime, int syncInterval) {
        long currentSystemTime = System.currentTimeMillis();
        // The 1000L keeps the multiplication in long, because an int product overflows above
        // 2,147,483 seconds. For example, 86400 s becomes 86,400,000 ms.
        long syncIntervalMillis = syncInterval * 1000L;
        long timeElapsedAfterLastSync = currentSystemTime - lastSyncTime;

        Log.i(TAG, String.format("Time elapsed = (%s ms) , last sync = (%s ms), Asset sync interval = (%s ms)", timeElapsedAfterLastSync, lastSyncTime, syncIntervalMillis));

        // The comparison is strict, so elapsed time equal to the interval does not trigger a sync.
        // A lastSyncTime of 0 (never synced) makes the elapsed time equal to the current epoch
        // milliseconds, so the check passes.
        return timeElapsedAfterLastSync > syncIntervalMillis;
    }
}
