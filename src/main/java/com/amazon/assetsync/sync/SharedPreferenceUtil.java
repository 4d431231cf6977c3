/*
 * Stores the time of the last successful sync, in milliseconds, in a private preferences file. A
 * missing value reads as 0, so on the first check the elapsed time counts from the epoch and
 * exceeds any sync interval.
 */
package com.amazon.assetsync.sync;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtil {
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mSharedPreferencesEditor;

    public SharedPreferenceUtil(Context context) {
        mSharedPreferences = context.getSharedPreferences("asset_sync_preferences", Context.MODE_PRIVATE);
        mSharedPreferencesEditor = mSharedPreferences.edit();
    }

    public Long getLastSyncTime() {
        return mSharedPreferences.getLong("AssetSyncSyncTimeMillis", 0);
    }

    public void setLastSyncTime(Long lastSyncTime) {
        // apply writes to disk in the background, but the in-memory value is updated at once, so a
        // following getLastSyncTime sees it.
        mSharedPreferencesEditor.putLong("AssetSyncSyncTimeMillis", lastSyncTime).apply();
    }

}
