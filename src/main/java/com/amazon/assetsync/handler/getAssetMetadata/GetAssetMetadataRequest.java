package com.amazon.assetsync.handler.getAssetMetadata;

import com.amazon.assetsync.AssetRequestPolicy;
import com.amazon.assetsync.handler.infra.core.Request;
import com.amazon.assetsync.metrics.MetricUtils;

/**
 * Represents a getAssetMetadata request.
 */
public class GetAssetMetadataRequest implements Request
{
    /** The value to use for the metric source when reporting metrics for this class */
    private static final String METRIC_SOURCE = GetAssetMetadataRequest.class.getSimpleName();

    private final String mScopeId;
    private final String mAssetName;
    private final String mAssetVersion;
    private final AssetRequestPolicy mAssetRequestPolicy;
    private final int mTimeoutMs;
    private final String mAttributes;

    /** Creates an immutable request object */
    public GetAssetMetadataRequest(
            final String scopeID,
            final String assetName,
            final String assetVersion,
            final AssetRequestPolicy assetRequestPolicy,
            final int timeoutMs,
            final String attributes) {
        // Only assetName and the policy are required. scopeID, assetVersion and attributes may be
        // null.
        if (assetName == null) {
            throw new IllegalArgumentException("assetName cannot be null");
        }
        if (assetRequestPolicy == null) {
            throw new IllegalArgumentException("assetRequestPolicy cannot be null");
        }
        // Zero is rejected, so the smallest valid timeout is 1 ms.
        if (timeoutMs <= 0) {
            throw new IllegalArgumentException("timeout must be a positive integer");
        }
        mScopeId = scopeID;
        mAssetName = assetName;
        mAssetVersion = assetVersion;
        mAssetRequestPolicy = assetRequestPolicy;
        mTimeoutMs = timeoutMs;
        mAttributes = attributes;
        // Counted only after validation passes, so rejected requests are not recorded. A null
        // scope produces the metric name "GetAssetMetadataRequest_null".
        MetricUtils.recordCountIncrementByOne(METRIC_SOURCE, "GetAssetMetadataRequest_" + mScopeId);
    }

    public String scopeId() {
        return mScopeId;
    }
    /**
     * Gets the assetName of the requested asset
     * @return the assetName
     */
    public String assetName() {
        return mAssetName;
    }

    /**
     * Gets the requested version (if any) for the requested asset
     * @return the version, or null if not specified
     */
    public String assetVersion() {
        return mAssetVersion;
    }

    @Override
    public int timeoutMs() {
        return mTimeoutMs;
    }

    public String attributes() {
        return mAttributes;
    }
}
