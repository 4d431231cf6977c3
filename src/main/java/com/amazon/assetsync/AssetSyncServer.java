/*
 * Turns each client call into a request object and passes it, with the client's IAssetCallback
 * wrapped in a GetAssetResponseCallback, to one of four handlers built once in the constructor.
 * All four share one HttpExecutionContext and one token provider, so they see the same
 * configuration, database and files folder. The policy string is converted with
 * AssetRequestPolicy.valueOf while the request is built, so an unknown name throws
 * IllegalArgumentException at the caller before any handler runs. getAssetManifest works
 * differently: it blocks until the sync ends and turns an error response into an exception.
 */
package com.amazon.assetsync;

import android.content.Context;

import com.amazon.assetsync.auth.AuthTokenProvider;
import com.amazon.assetsync.auth.MapAuthTokenProvider;
import com.amazon.assetsync.config.ArcusAssetSyncConfiguration;
import com.amazon.assetsync.config.AssetSyncConfiguration;
import com.amazon.assetsync.config.AssetSyncConfigurationLogger;
import com.amazon.assetsync.handler.getAssetList.GetAssetListRequest;
import com.amazon.assetsync.handler.getAssetList.GetAssetListRequestHandler;
import com.amazon.assetsync.handler.getAssetManifest.GetAssetManifestRequest;
import com.amazon.assetsync.handler.getAssetManifest.GetAssetManifestRequestHandler;
import com.amazon.assetsync.handler.getAssetMetadata.GetAssetMetadataRequest;
import com.amazon.assetsync.handler.getAssetMetadata.GetAssetMetadataRequestHandler;
import com.amazon.assetsync.handler.getasset.GetAssetRequest;
import com.amazon.assetsync.handler.getasset.GetAssetRequestHandler;
import com.amazon.assetsync.handler.getasset.GetAssetResponseCallback;
import com.amazon.assetsync.handler.infra.core.ErrorResponse;
import com.amazon.assetsync.handler.infra.core.Response;
import com.amazon.assetsync.handler.infra.db.AssetSyncDatabase;
import com.amazon.assetsync.handler.infra.http.HttpExecutionContext;

/**
 * The binder that AssetSyncService hands to its clients. Each call builds its request and hands
 * it, with a {@link GetAssetResponseCallback} around the client's callback, to its handler.
 */
public class AssetSyncServer extends IAssetSyncService.Stub {
    private final GetAssetRequestHandler mGetAssetRequestHandler;
    private final GetAssetMetadataRequestHandler mGetAssetMetadataRequestHandler;
    private final GetAssetListRequestHandler mGetAssetListRequestHandler;
    private final GetAssetManifestRequestHandler mGetAssetManifestRequestHandler;

    public AssetSyncServer(Context context) {
        // ArcusAssetSyncConfiguration reads Arcus on each call, so this one object serves every
        // request this binder handles.
        final AssetSyncConfiguration configuration = new ArcusAssetSyncConfiguration();
        new AssetSyncConfigurationLogger(configuration).log();
        final HttpExecutionContext executionContext = new HttpExecutionContext(configuration,
                AssetSyncDatabase.getInstance(context.getApplicationContext()), context.getFilesDir());
        final AuthTokenProvider authTokenProvider = new MapAuthTokenProvider(context);
        // All four handlers get the same execution context and token provider; none keeps a
        // private copy of them.
        mGetAssetRequestHandler = new GetAssetRequestHandler(executionContext, authTokenProvider);
        mGetAssetMetadataRequestHandler = new GetAssetMetadataRequestHandler(executionContext, authTokenProvider);
        mGetAssetListRequestHandler = new GetAssetListRequestHandler(executionContext, authTokenProvider);
        mGetAssetManifestRequestHandler = new GetAssetManifestRequestHandler(executionContext, authTokenProvider);
    }

    @Override
    public void getAsset(String assetName, String version, String policy, int timeoutMs, IAssetCallback callback) {
        // assetName arrives whole and GetAssetRequest splits it, so a name without a dot throws
        // IllegalArgumentException here, as the "nodot" case in ClientJobsTest checks.
        mGetAssetRequestHandler.handle(
                new GetAssetRequest(assetName, version, AssetRequestPolicy.valueOf(policy), timeoutMs),
                new GetAssetResponseCallback(callback));
    }

    @Override
    public void getAssetMetadata(String scopeId, String name, String version, String policy, int timeoutMs,
                                 String attributes, IAssetCallback callback) {
        // Scope and name arrive separately here, and attributes picks the flavors listed; with
        // version 2 and "en-US" in the tests, one flavor comes back.
        mGetAssetMetadataRequestHandler.handle(
                new GetAssetMetadataRequest(scopeId, name, version, AssetRequestPolicy.valueOf(policy), timeoutMs, attributes),
                new GetAssetResponseCallback(callback));
    }

    @Override
    public void getAssetList(String scopeId, String attributes, int timeoutMs, IAssetCallback callback) {
        // No policy or version: the list is asked for by scope alone, with attributes allowed to
        // be null.
        mGetAssetListRequestHandler.handle(new GetAssetListRequest(scopeId, attributes, timeoutMs),
                new GetAssetResponseCallback(callback));
    }

    /**
     * Syncs the local assets with the server's manifest, and returns when the sync has ended.
     *
     * @throws IllegalStateException when the sync ended in an error
     */
    public void getAssetManifest() throws Exception {
        // The same request instance goes to handle and then to waitForSyncResponse.
        final GetAssetManifestRequest request = new GetAssetManifestRequest();
        // The handler answers through a synchronous context, whatever callback it is handed.
        mGetAssetManifestRequestHandler.handle(request, null);
        // Blocks the calling thread until the handler has a response; any response that is not an
        // ErrorResponse counts as success and is dropped.
        final Response response = mGetAssetManifestRequestHandler.waitForSyncResponse(request);
        if (response instanceof ErrorResponse) {
            throw new IllegalStateException("Asset manifest sync failed: " + ((ErrorResponse) response).error()
                    + " " + ((ErrorResponse) response).message());
        }
    }
}
