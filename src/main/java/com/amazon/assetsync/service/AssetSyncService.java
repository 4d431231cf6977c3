package com.amazon.assetsync.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.amazon.assetsync.AssetSyncServer;
import com.amazon.assetsync.arcus.ArcusUtil;
import com.amazon.assetsync.log.Tag;
import com.amazon.assetsync.metrics.MetricUtils;

/**
 * The service other apps bind to ask for assets. Creating it sets the app context and starts
 * metrics and Arcus, before any request is built.
 */
public class AssetSyncService extends IntentService {
    private static final String TAG = Tag.create(AssetSyncService.class);

    private static Context sAppContext;

    public AssetSyncService() {
        super(AssetSyncService.class.getSimpleName());
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
        MetricUtils.init(sAppContext);
        ArcusUtil.initializeArcus(sAppContext, false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Binding " + intent);
        return new AssetSyncServer(this);
    }

    /**
     * Started by the application only to be created; there is nothing more to do.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "Started by " + intent);
    }
}
