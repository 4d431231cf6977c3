package com.amazon.assetsync.util;

/**
 * Names shared by the manifest parser and the sync steps.
 */
public final class Constants {
    private Constants() {
    }

    /**
     * The "{scopeID}.{name}" form that GetAssetRequest parses.
     */
    public static String getScopedAssetName(String scopeId, String assetName) {
        return scopeId + "." + assetName;
    }

    /**
     * Keys an asset by its scoped name and version, so each version of an asset is its own entry.
     */
    public static String getSyncJobDataMapKey(String scopedAssetName, String version) {
        return scopedAssetName + ":" + version;
    }
}
