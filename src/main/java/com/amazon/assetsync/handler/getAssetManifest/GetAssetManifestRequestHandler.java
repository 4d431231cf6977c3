/*
 * Wires the manifest handler as a chain: auth token, fetch all assets from Eass, read all assets
 * from the local database, then update asset data. The Eass step can route a forbidden reply back
 * to the auth step, bounded by a retry count held in the request context. That count is seeded per
 * request from configuration when the handler creates its synchronous context.
 */
package com.amazon.assetsync.handler.getAssetManifest;

import com.amazon.assetsync.auth.AuthTokenProvider;
import com.amazon.assetsync.handler.getAssetManifest.steps.GetAllAssetsFromDBStep;
import com.amazon.assetsync.handler.getAssetManifest.steps.GetAllAssetsFromEassStep;
import com.amazon.assetsync.handler.getAssetManifest.steps.UpdateAssetDataStep;
import com.amazon.assetsync.handler.getAssetManifest.steps.responseparser.impl.AssetManifestResponseParserImpl;
import com.amazon.assetsync.handler.getasset.steps.AuthTokenStep;
import com.amazon.assetsync.handler.getasset.steps.RequestContextAttributeNames;
import com.amazon.assetsync.handler.infra.core.Request;
import com.amazon.assetsync.handler.infra.core.RequestHandlerContext;
import com.amazon.assetsync.handler.infra.core.ResponseCallback;
import com.amazon.assetsync.handler.infra.http.HttpExecutionContext;
import com.amazon.assetsync.handler.infra.multistep.MultiStepRequestHandler;
import com.amazon.assetsync.handler.infra.multistep.RequestStep;

import java.util.HashMap;
import java.util.Map;

public class GetAssetManifestRequestHandler extends MultiStepRequestHandler {

    public GetAssetManifestRequestHandler(final HttpExecutionContext executionContext, AuthTokenProvider authTokenProvider) {
        super(executionContext, createRequestSteps(authTokenProvider));
    }

    /**
     * Steps:
     * 1. AuthTokenStep
     * 2. GetAllAssetsFromEassStep - Gets the asset list from EASS.
     * 3. GetAllAssetsFromDBStep - Gets the assets from the local database.
     * 4. UpdateAssetDataStep - Updates the asset data.
     * @param authTokenProvider
     * @return A map of RequestSteps
     */
    static Map<String, RequestStep> createRequestSteps(AuthTokenProvider authTokenProvider) {

        // Built from last to first because each step's constructor takes its successor.
        UpdateAssetDataStep manifestItemProcessingStep = new UpdateAssetDataStep();
        GetAllAssetsFromDBStep assetMetaDataFromDBStep = new GetAllAssetsFromDBStep(manifestItemProcessingStep);
        // Parses the Eass reply with AssetManifestResponseParserImpl before control passes to the
        // database step.
        GetAllAssetsFromEassStep assetMetaDataFromEassStep = new GetAllAssetsFromEassStep(new AssetManifestResponseParserImpl(), assetMetaDataFromDBStep);
        AuthTokenStep authTokenStep = new AuthTokenStep(authTokenProvider, assetMetaDataFromEassStep);
        // A forbidden manifest request runs auth again, while REMAINING_AUTH_RETRIES lasts.
        assetMetaDataFromEassStep.setAuthRetryStep(authTokenStep);

        // Only three steps are registered by name; the Eass step is reached only as the auth
        // step's successor.
        requestSteps = new HashMap<String, RequestStep>();

        requestSteps.put("first_step", authTokenStep);
        requestSteps.put("get_all_assets_from_db_step", assetMetaDataFromDBStep);
        requestSteps.put("update_asset_data_step", manifestItemProcessingStep);

        return requestSteps;
    }

    private static Map<String, RequestStep> requestSteps;


    /**
     * Creates a synchronous {@link RequestHandlerContext} and sets the remaining auth retries
     * from the configuration.
     *
     * @param request
     * @param responseCallback
     * @return
     */
    @Override
    public RequestHandlerContext createRequestHandlerContext(final Request request,
                                                             final ResponseCallback responseCallback) {

        // The synchronous context comes from the superclass; the responseCallback argument is not
        // passed to it.
        final RequestHandlerContext requestHandlerContext = super.createSyncRequestHandlerContext(request);

        // Seeded fresh for every request, so with a configured maximum of 3, each new context
        // starts at 3 whatever an earlier request used.
        requestHandlerContext.setAttribute(RequestContextAttributeNames.REMAINING_AUTH_RETRIES,
                requestHandlerContext.executionContext().configuration().maxAuthRetries());

        return requestHandlerContext;
    }

}
