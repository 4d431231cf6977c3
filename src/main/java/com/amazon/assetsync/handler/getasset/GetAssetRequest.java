package com.amazon.assetsync.handler.getasset;

import com.amazon.assetsync.AssetRequestPolicy;
import com.amazon.assetsync.handler.infra.core.Request;

/**
 * The internal class to handle the getAsset API
 */
public class GetAssetRequest implements Request {
    /**
     * The scope ID
     */
    private final String mScopeId;

    /**
     * The asset name
     */
    private final String mAssetName;

    /**
     * The asset version
     */
    private final String mAssetVersion;

    /**
     * The asset request policy
     */
    private final AssetRequestPolicy mAssetRequestPolicy;

    /**
     * The timeout
     */
    private final int mTimeoutMs;

    /**
     * Constructor
     * @param assetName The assetName
     * @param assetVersion The asset version
     * @param assetRequestPolicy The asset request policy
     * @param timeoutMs The timeout
     */
    public GetAssetRequest(String assetName, String assetVersion, AssetRequestPolicy assetRequestPolicy, int timeoutMs) {
        if (assetName == null) {
            throw new IllegalArgumentException("assetName cannot be null");
        }
        if (assetRequestPolicy == null) {
            throw new IllegalArgumentException("assetRequestPolicy cannot be null");
        }
        // Zero and negative timeouts are rejected.
        if (timeoutMs <= 0) {
            throw new IllegalArgumentException("timeout must be a positive integer");
        }

        // Splits at the first dot only, so "a.b.c" gives scope "a" and name "b.c".
        String[] parts = assetName.split("\\.", 2);
        // A name with no dot yields a single part and is rejected.
        if (parts.length != 2) {
            throw new IllegalArgumentException("Asset name must have format {scopeID}.{name}");
        }
        // A leading dot, as in ".x", leaves an empty scope. A trailing dot, as in "a.", leaves an
        // empty name. Both are rejected.
        if (parts[0] == null || parts[0].isEmpty()) {
            throw new IllegalArgumentException("{scopeID} in assetName cannot be empty");
        }
        if (parts[1] == null || parts[1].isEmpty()) {
            throw new IllegalArgumentException("{assetName} in assetName cannot be empty");
        }

        mScopeId = parts[0];
        mAssetName = parts[1];
        // assetVersion is not validated and may be null.
        mAssetVersion = assetVersion;
        mAssetRequestPolicy = assetRequestPolicy;
        mTimeoutMs = timeoutMs;
    }

    /**
     * Gets the scope ID
     * @return The scope ID
     */
    public String scopeId() {
        return mScopeId;
    }

    /**
     * Gets the asset name
     * @return The asset name
     */
    public String assetName() {
        return mAssetName;
    }

    /**
     * Gets the asset version
     * @return The asset version
     */
    public String assetVersion() {
        return mAssetVersion;
    }

    /**
     * Gets the asset request policy
     * @return The asset request policy
     */
    public AssetRequestPolicy assetRequestPolicy() {
        return mAssetRequestPolicy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int timeoutMs() {
        return mTimeoutMs;
    }
}
