/*
 * Overrides nine of the configuration's settings, each delegating to a static ArcusUtil getter
 * that is called afresh on every call, so nothing is cached here. Settings it does not override
 * come from AssetSyncConfigurationImpl.
 */
package com.amazon.assetsync.config;

import com.amazon.assetsync.arcus.ArcusUtil;

/**
 * The {@link AssetSyncConfiguration} that answers from the Arcus configuration, so a synced
 * configuration applies to the next request. attributesParam() is the default one.
 */
public class ArcusAssetSyncConfiguration extends AssetSyncConfigurationImpl {

    @Override
    public String host() {
        return ArcusUtil.getHost();
    }

    @Override
    public int maxAuthRetries() {
        return ArcusUtil.getMaxAuthRetries();
    }

    /**
     * Read on every call, so a changed size reaches only streams created after the change.
     */
    @Override
    public int dataStreamBufferSize() {
        return ArcusUtil.getDataStreamBufferSize();
    }

    @Override
    public int readDataTimeoutMs() {
        return ArcusUtil.getReadDataTimeoutMs();
    }

    @Override
    public int nonBlockingThreadPoolSize() {
        return ArcusUtil.getNonBlockingThreadPoolSize();
    }

    @Override
    public int blockingThreadPoolSize() {
        return ArcusUtil.getBlockingThreadPoolSize();
    }

    @Override
    public int httpConnectionTimeoutMs() {
        return ArcusUtil.getHttpConnectionTimeoutMs();
    }

    @Override
    public int httpReadTimeoutMs() {
        return ArcusUtil.getHttpReadTimeoutMs();
    }

    @Override
    public int httpWriteTimeoutMs() {
        return ArcusUtil.getHttpWriteTimeoutMs();
    }
}
