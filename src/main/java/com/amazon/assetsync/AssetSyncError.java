package com.amazon.assetsync;

/**
 * The errors reported to a client's {@link IAssetCallback}; the client receives {@link #getValue()}.
 */
public enum AssetSyncError {
    INTERNAL_ERROR(1),
    TIMEOUT(2),
    NOT_FOUND(3);

    private final int mValue;

    AssetSyncError(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
