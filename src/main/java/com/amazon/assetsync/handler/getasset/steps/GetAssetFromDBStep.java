/*
 * Looks up a requested asset in the local database on the blocking pool and picks which step runs
 * next. execute submits the lookup, bounds it with the configured read timeout, and returns a
 * result that wraps a GetDBCallback's completion future. getAssetFromDb reports a record, an
 * absent record or an error through that callback. The callback's onSuccess then routes either to
 * the stream-writing step taken from the request's step map or to the step chained in the
 * constructor. A found record is handed on through request context attributes.
 */
package com.amazon.assetsync.handler.getasset.steps;

import android.util.Log;

import com.amazon.assetsync.AssetRequestPolicy;
import com.amazon.assetsync.AssetSyncError;
import com.amazon.assetsync.auth.Callback;
import com.amazon.assetsync.config.AssetSyncConfiguration;
import com.amazon.assetsync.handler.getasset.GetAssetRequest;
import com.amazon.assetsync.handler.infra.core.ExecutionContext;
import com.amazon.assetsync.handler.infra.core.ExecutionContextImpl;
import com.amazon.assetsync.handler.infra.core.RequestHandlerContext;
import com.amazon.assetsync.handler.infra.db.AssetDAOException;
import com.amazon.assetsync.handler.infra.db.AssetRegistryImpl;
import com.amazon.assetsync.handler.infra.db.AssetSyncDatabase;
import com.amazon.assetsync.handler.infra.db.entity.Asset;
import com.amazon.assetsync.handler.infra.multistep.BaseRequestStep;
import com.amazon.assetsync.handler.infra.multistep.RequestStep;
import com.amazon.assetsync.handler.infra.multistep.RequestStepResult;
import com.amazon.assetsync.handler.infra.multistep.StepOperationCallback;
import com.amazon.assetsync.log.Tag;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Step to get Asset Requested by Client from Database
 */
public class GetAssetFromDBStep extends BaseRequestStep
{
    private final String TAG = Tag.create(GetAssetFromDBStep.class);

    public GetAssetFromDBStep(final RequestStep nextRequest)
    {
        super(nextRequest);
    }

    /**
     * Returns at once. The result wraps the callback's completion future, not the lookup future,
     * so the step's outcome is whatever the callback is told, either by the lookup itself or by
     * the failure handler below.
     */
    @Override
    public RequestStepResult execute(final RequestHandlerContext requestHandlerContext) throws Exception
    {
        final AssetSyncConfiguration configuration = requestHandlerContext.executionContext().configuration();
        final int timeOutMs = configuration.readDataTimeoutMs();
        final ExecutionContext executionContext = requestHandlerContext.executionContext();
        // The timeout timer and the failure handler run on the non-blocking pool, while the
        // database read is submitted to the blocking pool in getAssetTask.
        ScheduledExecutorService executorService = executionContext.getExecutor(ExecutionContext.Pool.NON_BLOCKING);

        GetDBCallback callback = createCallback(requestHandlerContext);
        ListenableFuture operationFuture = getAssetTask(callback, requestHandlerContext);
        // A read that outlasts timeOutMs, or that fails with an exception the lookup leaves
        // unreported, ends the step with an error.
        Futures.addCallback(Futures.withTimeout(operationFuture, timeOutMs, TimeUnit.MILLISECONDS, executorService),
                new FutureCallback<Object>()
                {
                    // Nothing to do here: a lookup that returns normally has already reported to
                    // the callback inside getAssetFromDb.
                    @Override
                    public void onSuccess(Object result)
                    {
                    }

                    @Override
                    public void onFailure(Throwable t)
                    {
                        callback.onError(t instanceof TimeoutException ? AssetSyncError.TIMEOUT
                                : AssetSyncError.INTERNAL_ERROR, "Error while fetching asset from database: " + t);
                    }
                }, executorService);
        return new RequestStepResult(callback.operationCompleteFuture());
    }

    private GetDBCallback createCallback(final RequestHandlerContext requestHandlerContext)
    {
        return new GetDBCallback(requestHandlerContext);
    }

    /**
     * The database is reached through a cast, so the execution context must be an
     * ExecutionContextImpl. Any other implementation throws ClassCastException before anything is
     * submitted.
     */
    private ListenableFuture getAssetTask(final GetDBCallback callback, final RequestHandlerContext requestHandlerContext)
    {
        AssetSyncDatabase assetSyncDatabase =
                ((ExecutionContextImpl) requestHandlerContext.executionContext()).getDatabase();
        final AssetRegistryImpl assetRegistry = new AssetRegistryImpl(assetSyncDatabase);
        return requestHandlerContext.executionContext()
                .submit(ExecutionContext.Pool.BLOCKING, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        getAssetFromDb(requestHandlerContext, assetRegistry, callback);
                    }
                });
    }

    /**
     * Runs on the blocking pool. The registry is queried by name, scope and attributes, and the
     * loop keeps the first record in list order whose attributes equal the request's exactly.
     * Example: with DEVICE_ONLY and no exact match the callback gets NOT_FOUND. With any other
     * policy, a null record is stored and passed to onSuccess, which chooses the next step.
     */
    public void getAssetFromDb(RequestHandlerContext requestHandlerContext,
            AssetRegistryImpl assetRegistry, GetDBCallback callback)
    {
        try
        {
            GetAssetRequest request = requestHandlerContext.<GetAssetRequest> request();
            Log.i(TAG, "Getting asset from DB" + request.assetName());
            Asset assetPersisted = null;
            List<Asset> assetList = assetRegistry.
                    getAssetList(request.assetName(), request.scopeId(), request.attributes());
            for (Asset asset : assetList)
            {
                if (request.attributes().equals(asset.getAttributes()))
                {
                    assetPersisted = asset;
                    break;
                }
            }
            if (assetPersisted == null &&
                    AssetRequestPolicy.DEVICE_ONLY.equals(request.assetRequestPolicy()))
            {
                callback.onError(AssetSyncError.NOT_FOUND, "asset Requested is not found");
                return;
            }
            // Set even when no record matched, in which case the attribute holds null.
            requestHandlerContext.setAttribute(RequestContextAttributeNames.ASSET_PERSISTED, assetPersisted);
            callback.onSuccess(assetPersisted);
        }
        catch (AssetDAOException exception)
        {
            // Only AssetDAOException is mapped here, to INTERNAL_ERROR; execute reports the rest.
            Log.e(TAG, "Error while fetching asset from database " + requestHandlerContext, exception);
            callback.onError(AssetSyncError.INTERNAL_ERROR, "Error while fetching asset from database");
        }
    }

    class GetDBCallback extends StepOperationCallback implements Callback
    {
        public GetDBCallback(final RequestHandlerContext handlerContext)
        {
            super(handlerContext);
        }

        @Override
        public void onSuccess(Object result)
        {

            GetAssetRequest request = getRequestHandlerContext().request();
            AssetRequestPolicy assetRequestPolicy = request.assetRequestPolicy();
            RequestStep nextStep = null;
            Map<String, RequestStep> requestStepMap =
                    getRequestHandlerContext().<Map<String, RequestStep>>getObjectAttribute(
                            RequestContextAttributeNames.ALL_REQUEST_STEPS_MAP);
            // The jump is taken for DEVICE_ONLY, or for DEVICE_THEN_CLOUD_IF_MISSING with a record
            // found. A missing DEVICE_ONLY record never gets here, because getAssetFromDb reports
            // NOT_FOUND first. The record is stored as ASSET_TO_BE_PERSISTED for the stream step,
            // and the map entry "write_to_stream_step" runs next. The step map is only
            // dereferenced on this branch, so it must be set whenever a jump can happen.
            if (shouldJumpToStreamStep(result, assetRequestPolicy))
            {
                getRequestHandlerContext().setAttribute(RequestContextAttributeNames.ASSET_TO_BE_PERSISTED, result);
                nextStep = requestStepMap.get("write_to_stream_step");
            }
            else
            {
                // Every other case, such as DEVICE_THEN_CLOUD_IF_MISSING with no record or any
                // other policy, continues with the step passed to the constructor.
                nextStep = GetAssetFromDBStep.this.nextStep();
            }
            setResult(new RequestStepResult(nextStep));
        }

        private boolean shouldJumpToStreamStep(Object result, AssetRequestPolicy assetRequestPolicy)
        {
            return (AssetRequestPolicy.DEVICE_ONLY.equals(assetRequestPolicy)) ||
                    ((result != null) && (AssetRequestPolicy.DEVICE_THEN_CLOUD_IF_MISSING.equals(assetRequestPolicy)));
        }

        @Override
        public void onError(AssetSyncError error, String message)
        {
            setError(error, message);
        }

    }

}
