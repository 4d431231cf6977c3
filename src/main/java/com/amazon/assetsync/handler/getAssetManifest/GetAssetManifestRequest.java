/*
 * A request for the asset manifest that carries no parameters. Constructing one increments the
 * GetAssetManifestRequest count metric, and timeoutMs always returns 0.
 */
package com.amazon.assetsync.handler.getAssetManifest;

import com.amazon.assetsync.handler.infra.core.Request;
import com.amazon.assetsync.metrics.MetricUtils;

public class GetAssetManifestRequest implements Request {

    private static final String METRIC_SOURCE = GetAssetManifestRequest.class.getSimpleName();

    public GetAssetManifestRequest() {
        MetricUtils.recordCountIncrementByOne(METRIC_SOURCE, "GetAssetManifestRequest");
    }

    @Override
    public int timeoutMs() {
        return 0;
    }
}
