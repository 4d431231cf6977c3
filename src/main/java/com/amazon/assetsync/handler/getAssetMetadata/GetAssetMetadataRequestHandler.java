package com.amazon.assetsync.handler.getAssetMetadata;

import com.amazon.assetsync.auth.AuthTokenProvider;
import com.amazon.assetsync.handler.getAssetMetadata.steps.GetAllMatchingFlavorMetadataStep;
import com.amazon.assetsync.handler.getAssetMetadata.steps.WriteAssetMetadataToStreamStep;
import com.amazon.assetsync.handler.getasset.steps.AuthTokenStep;
import com.amazon.assetsync.handler.getasset.steps.RequestContextAttributeNames;
import com.amazon.assetsync.handler.infra.core.Request;
import com.amazon.assetsync.handler.infra.core.RequestHandlerContext;
import com.amazon.assetsync.handler.infra.core.ResponseCallback;
import com.amazon.assetsync.handler.infra.http.HttpExecutionContext;
import com.amazon.assetsync.handler.infra.multistep.MultiStepRequestHandler;
import com.amazon.assetsync.handler.infra.multistep.RequestStep;
import com.amazon.assetsync.util.GetAssetResponseFactoryImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles requests for getting the metadata of assets.
 */
public class GetAssetMetadataRequestHandler extends MultiStepRequestHandler
{
    /**
     * Constructor that creates executable steps for the request
     */
    public GetAssetMetadataRequestHandler(final HttpExecutionContext httpExecutionContext,
                                          final AuthTokenProvider authTokenProvider) {

        super(httpExecutionContext, createRequestSteps(authTokenProvider));
    }

    /**
     * Create request steps given a auth token provider
     * @param authTokenProvider a valid auth token provider
     * @return map of string key to request step
     */
    static Map<String, RequestStep> createRequestSteps(final AuthTokenProvider authTokenProvider) {

        // Steps are built back to front because each constructor takes its successor. The chain is
        // auth, then metadata, then write to stream.
        WriteAssetMetadataToStreamStep writeAssetMetadataToStreamStep = new WriteAssetMetadataToStreamStep(new GetAssetResponseFactoryImpl());

        GetAllMatchingFlavorMetadataStep getAssetMetadataStep = new GetAllMatchingFlavorMetadataStep(writeAssetMetadataToStreamStep);

        AuthTokenStep authStep = new AuthTokenStep(authTokenProvider, getAssetMetadataStep);

        // The metadata step and the auth step refer to each other. The back-link can only be set
        // after both exist; it lets a forbidden response run auth again before re-requesting
        // metadata.
        getAssetMetadataStep.setAuthRetryStep(authStep);

        Map<String, RequestStep> requestSteps = new HashMap<>();

        requestSteps.put("write_to_stream_step", writeAssetMetadataToStreamStep);
        requestSteps.put("meta_data_step", getAssetMetadataStep);

        // The auth step is stored as "first_step". The metadata step fails with INTERNAL_ERROR if
        // no auth token attribute is present.
        requestSteps.put("first_step", authStep);

        return requestSteps;
    }

    /**
     * Set as an attribute to the request handler context the count for remaining authentication retry attempts
     * @param request request
     * @param responseCallback response callback
     * @return request handler context
     */
    @Override
    public RequestHandlerContext createRequestHandlerContext(final Request request, final ResponseCallback responseCallback) {
        RequestHandlerContext requestHandlerContext = super.createRequestHandlerContext(request, responseCallback);
        // Each request context gets its own retry budget from configuration. The metadata step
        // decrements it on every forbidden response and stops retrying once it reaches 0.
        requestHandlerContext.setAttribute(RequestContextAttributeNames.REMAINING_AUTH_RETRIES,
                requestHandlerContext.executionContext().configuration().maxAuthRetries());
        return requestHandlerContext;
    }
}
