/*
 * Wires the asset list handler as a three-step chain: fetch an auth token, call the list endpoint,
 * then write the returned metadata to a stream. Each step is constructed with its successor, so
 * control passes auth → HTTP list → stream write. The auth step stores the token, and the list
 * step stores the response JSON, in the shared request context for the next step. The resulting
 * name-to-step map is handed to MultiStepRequestHandler.
 */
package com.amazon.assetsync.handler.getAssetList;

import com.amazon.assetsync.auth.AuthTokenProvider;
import com.amazon.assetsync.handler.getAssetList.steps.GetAssetListStep;
import com.amazon.assetsync.handler.getAssetMetadata.steps.WriteAssetMetadataToStreamStep;
import com.amazon.assetsync.handler.getasset.steps.AuthTokenStep;
import com.amazon.assetsync.handler.infra.core.ExecutionContext;
import com.amazon.assetsync.handler.infra.multistep.MultiStepRequestHandler;
import com.amazon.assetsync.handler.infra.multistep.RequestStep;
import com.amazon.assetsync.util.GetAssetResponseFactoryImpl;

import java.util.HashMap;
import java.util.Map;

public class GetAssetListRequestHandler extends MultiStepRequestHandler {

    public GetAssetListRequestHandler(final ExecutionContext executionContext, final AuthTokenProvider authTokenProvider) {
        super(executionContext, createRequestSteps(authTokenProvider));
    }

    private static Map<String, RequestStep> createRequestSteps(AuthTokenProvider authTokenProvider) {
        // The steps are built from last to first because each constructor needs the step that
        // follows it.
        final WriteAssetMetadataToStreamStep writeToStreamStep = new WriteAssetMetadataToStreamStep(new GetAssetResponseFactoryImpl());
        final GetAssetListStep assetListStep = new GetAssetListStep(writeToStreamStep);
        final AuthTokenStep authTokenStep = new AuthTokenStep(authTokenProvider, assetListStep);

        // The map is kept in the static field and also returned, so each new handler replaces the
        // stored map.
        requestSteps = new HashMap<String, RequestStep>();
        // The auth step heads the chain built above, and is the one registered under first_step.
        requestSteps.put("first_step", authTokenStep);
        requestSteps.put("asset_list_step", assetListStep);
        requestSteps.put("write_to_stream_step", writeToStreamStep);
        return requestSteps;
    }

    private static Map<String, RequestStep> requestSteps;

}
