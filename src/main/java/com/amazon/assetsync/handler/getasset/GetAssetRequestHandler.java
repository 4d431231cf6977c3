/*
 * Handles a getAsset request as a chain of steps run by MultiStepRequestHandler: fetch an auth
 * token, then the asset metadata, then the asset body. The chain is built once per handler and
 * shared by all its requests. Each request gets its own context, which carries a
 * remaining-auth-retry count seeded from the configuration. The metadata step is also given the
 * token step as its auth-retry step.
 */
package com.amazon.assetsync.handler.getasset;

import com.amazon.assetsync.auth.AuthTokenProvider;
import com.amazon.assetsync.handler.getasset.steps.AuthTokenStep;
import com.amazon.assetsync.handler.getasset.steps.GetAssetBodyStep;
import com.amazon.assetsync.handler.getasset.steps.GetAssetMetadataStep;
import com.amazon.assetsync.handler.getasset.steps.MetadataResponseParserImpl;
import com.amazon.assetsync.handler.getasset.steps.RequestContextAttributeNames;
import com.amazon.assetsync.handler.infra.core.Request;
import com.amazon.assetsync.handler.infra.core.RequestHandlerContext;
import com.amazon.assetsync.handler.infra.core.ResponseCallback;
import com.amazon.assetsync.handler.infra.http.HttpExecutionContext;
import com.amazon.assetsync.handler.infra.multistep.MultiStepRequestHandler;
import com.amazon.assetsync.handler.infra.multistep.RequestStep;

/**
 * Handler for a getAsset API request
 */
public class GetAssetRequestHandler extends MultiStepRequestHandler {
    /**
     * Constructor
     */
    public GetAssetRequestHandler(HttpExecutionContext executionContext, AuthTokenProvider authTokenProvider) {
        super(executionContext, createStepHandlers(authTokenProvider));
    }

    /**
     * Create a request step for a GetAsset request
     * @param authTokenProvider The auth tokendProvider. This is just passed through to the first step.
     * @return A RequestStep that can be used to handle a GetAsset request
     */
    static RequestStep createStepHandlers(AuthTokenProvider authTokenProvider) {
        // Steps are built back to front, because each constructor takes the step that follows it.
        RequestStep getAssetBodyStep = new GetAssetBodyStep();
        GetAssetMetadataStep getAssetMetadataStep = new GetAssetMetadataStep(new MetadataResponseParserImpl(), getAssetBodyStep);
        RequestStep authStep = new AuthTokenStep(authTokenProvider, getAssetMetadataStep);
        // This link is set after construction because it points backwards. The auth step needs the
        // metadata step to exist first, so the metadata-to-auth link closes a cycle.
        getAssetMetadataStep.setAuthRetryStep(authStep);
        return authStep;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RequestHandlerContext createRequestHandlerContext(Request request, ResponseCallback responseCallback) {
        RequestHandlerContext requestHandlerContext = super.createRequestHandlerContext(request, responseCallback);
        // With the default maxAuthRetries of 1, each request starts with one auth retry available.
        requestHandlerContext.setAttribute(RequestContextAttributeNames.REMAINING_AUTH_RETRIES, requestHandlerContext.executionContext().configuration().maxAuthRetries());
        return requestHandlerContext;
    }
}
