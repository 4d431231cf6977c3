package com.amazon.assetsync;

import com.amazon.assetsync.IAssetCallback;

/**
 * The calls of the bound AssetSyncService. policy names an AssetRequestPolicy.
 */
interface IAssetSyncService {
    void getAsset(String assetName, String version, String policy, int timeoutMs, IAssetCallback callback);
    void getAssetMetadata(String scopeId, String name, String version, String policy, int timeoutMs,
            String attributes, IAssetCallback callback);
    void getAssetList(String scopeId, String attributes, int timeoutMs, IAssetCallback callback);
}
