/*
 * Declares the settings AssetSync reads: server host, attributes parameter, auth retry count,
 * stream buffer, timeouts and thread pool sizes.
 */
package com.amazon.assetsync.config;

/**
 * Configuration for AssetSync
 */
public interface AssetSyncConfiguration {
    String host();
    String attributesParam();
    int maxAuthRetries();
    int dataStreamBufferSize();
    int readDataTimeoutMs();
    int nonBlockingThreadPoolSize();
    int blockingThreadPoolSize();
    int httpConnectionTimeoutMs();
    int httpReadTimeoutMs();
    int httpWriteTimeoutMs();
}
