/*
 * Immutable holder for one asset list request: a scope id, an optional attribute string and a
 * timeout. Each construction also counts a metric keyed by the scope id.
 */
package com.amazon.assetsync.handler.getAssetList;

import com.amazon.assetsync.handler.infra.core.Request;
import com.amazon.assetsync.metrics.MetricUtils;

public class GetAssetListRequest implements Request {
    private static final String METRIC_SOURCE = GetAssetListRequest.class.getSimpleName();

    private final String mScopeId;


    /**
     * May be null. GetAssetListStep then leaves the attributes query parameter off the URL.
     */
    private final String mAttributes;

    private final int mTimeoutMs;

    public GetAssetListRequest(String scopeID, String attributes, int timeoutMs) {
        mScopeId = scopeID;
        mAttributes = attributes;
        mTimeoutMs = timeoutMs;
        // The metric name includes the scope, so scope abc counts under GetAssetListRequest_abc. A
        // null scope counts under GetAssetListRequest_null by string concatenation.
        MetricUtils.recordCountIncrementByOne(METRIC_SOURCE, "GetAssetListRequest_" + mScopeId);
    }
    
    public String getScopeId() {
        return mScopeId;
    }

    public String getAttributes() {
        return mAttributes;
    }

    @Override
    public int timeoutMs() {
        return mTimeoutMs;
    }
}
