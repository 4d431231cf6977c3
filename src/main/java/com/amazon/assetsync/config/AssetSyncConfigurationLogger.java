/*
 * Writes each value of an AssetSyncConfiguration to the Android info log under this class's tag,
 * one line per setting. The configuration is fixed at construction, but its methods are called
 * again on every log() call, so the log shows whatever they return at that moment.
 */
package com.amazon.assetsync.config;

import android.util.Log;

import com.amazon.assetsync.log.Tag;

/**
 * The class that is responsible for logging AssetSyncConfiguration
 */

public class AssetSyncConfigurationLogger {
    /**
     * Used for logging
     */
    private static final String TAG = Tag.create(AssetSyncConfigurationLogger.class);

    /**
     * The AssetSyncConfiguration object to be logged
     */
    private final AssetSyncConfiguration mConfiguration;

    /**
     * Constructor
     * @param configuration The configuation object that needs to logged
     */
    public AssetSyncConfigurationLogger(AssetSyncConfiguration configuration) {
        // A null configuration is rejected here, rather than failing with a NullPointerException
        // on the first log() call.
        if (configuration == null) {
            throw new IllegalArgumentException();
        }
        mConfiguration = configuration;
    }

    /**
     * Log the configuaration
     */
    public void log() {
        Log.i(TAG, "host: " + mConfiguration.host());
        // The default implementation returns null here, and string concatenation then logs the
        // text "null".
        Log.i(TAG, "attributesParam: " + mConfiguration.attributesParam());
        Log.i(TAG, "maxAuthRetries: " + mConfiguration.maxAuthRetries());
        Log.i(TAG, "dataStreamBufferSize: " + mConfiguration.dataStreamBufferSize());
        Log.i(TAG, "readDataTimeoutMs: " + mConfiguration.readDataTimeoutMs());
        Log.i(TAG, "nonBlockingThreadPoolSize: " + mConfiguration.nonBlockingThreadPoolSize());
        Log.i(TAG, "blockingThreadPoolSize: " + mConfiguration.blockingThreadPoolSize());
        Log.i(TAG, "httpConnectionTimeoutMs: " + mConfiguration.httpConnectionTimeoutMs());
        Log.i(TAG, "httpReadTimeoutMs: " + mConfiguration.httpReadTimeoutMs());
        Log.i(TAG, "httpWriteTimeoutMs: " + mConfiguration.httpWriteTimeoutMs());
    }
}
