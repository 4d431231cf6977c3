/*
 * Carries the context and trigger action used when deciding whether to sync. The constructor
 * rejects a null context or a blank action, so any instance holds both.
 */
package com.amazon.assetsync.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.commons.lang3.StringUtils;

public class AssetSyncSyncContext {
    private Context context;
    private String syncAction;

    public AssetSyncSyncContext(Context context, String syncAction) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        if (StringUtils.isBlank(syncAction)) {
            throw new IllegalArgumentException("syncAction cannot be null or blank");
        }
        this.context = context;
        this.syncAction = syncAction;
    }

    /**
     * True only when the active network is a mobile connection; with Wi-Fi or no active network at
     * all it returns false, so isSyncNeeded goes on to its other checks.
     */
    public boolean isConnectedToWan() {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    public Context getContext() {
        return context;
    }
}
