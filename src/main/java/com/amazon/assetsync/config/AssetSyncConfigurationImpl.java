package com.amazon.assetsync.config;

/**
 * This is the default implementation of {@link AssetSyncConfiguration}. Users of the AssetSync accepting the
 * default config values do not need to specify their own implementation. They can accept the default values of:
 * 1. Number of threads in the thread pools used by AssetSync for blocking and non-blocking work. See {@link #nonBlockingThreadPoolSize()}
 * and {@link #blockingThreadPoolSize()}
 * 2. Max authentication retry logic. See {@link #maxAuthRetries()}
 */
public class AssetSyncConfigurationImpl implements AssetSyncConfiguration {

    @Override
    public String host() {
        // Loopback address, so by default requests only reach a server on the same device.
        return "http://127.0.0.1:9090";
    }

    @Override
    public String attributesParam() {
        // Returns null, so callers must cope with no attributes parameter.
        return null;
    }

    // === Handler configuration ===

    /**
     * {@inheritDoc}
     */
    @Override
    public int maxAuthRetries() {
        // Seeds each getAsset request's remaining auth retry count.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int dataStreamBufferSize() {
        // 64 * 1024 = 65536 bytes.
        return 64 * 1024;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int readDataTimeoutMs() {
        // 30 seconds.
        return 30_000;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int nonBlockingThreadPoolSize() {
        // Both pools default to the same size.
        return 8;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int blockingThreadPoolSize() {
        return 8;
    }

    // === HttpExecution Configuration ===

    /**
     * {@inheritDoc}
     */
    @Override
    public int httpConnectionTimeoutMs() {
        // 15 seconds, the same as the read and write timeouts.
        return 15_000;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int httpReadTimeoutMs() {
        return 15_000;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int httpWriteTimeoutMs() {
        return 15_000;
    }
}
