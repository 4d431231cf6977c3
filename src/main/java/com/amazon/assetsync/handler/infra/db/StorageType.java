package com.amazon.assetsync.handler.infra.db;

/**
 * Enum for Storage Type of asset
 */

public enum StorageType {

    /**
     * Values are explicit rather than ordinals, so reordering constants keeps numbers.
     */
    APK_ASSET(0),
    NORMAL_ASSET(1);

    private int assetVal;

    StorageType(int value)
    {
        assetVal = value;
    }

    public int getAssetVal()
    {
        return assetVal;
    }
}
