package com.amazon.assetsync.handler.getAssetManifest.steps;

import android.util.Log;

import com.amazon.assetsync.AssetSyncError;
import com.amazon.assetsync.auth.Callback;
import com.amazon.assetsync.config.AssetSyncConfiguration;
import com.amazon.assetsync.handler.getasset.steps.RequestContextAttributeNames;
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
import com.amazon.assetsync.util.Constants;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.collections.CollectionUtils;

/**
 * Step to get data from database.
 */
public class GetAllAssetsFromDBStep extends BaseRequestStep {
    private final String TAG =  Tag.create(GetAllAssetsFromDBStep.class);

    public GetAllAssetsFromDBStep(RequestStep nextStep) {
        super(nextStep);
    }

    /**
     * Only the database read runs on the BLOCKING pool. The step's result completes when
     * GetDBCallback reports success or error, not when the submitted task finishes.
     */
    @Override
    public RequestStepResult execute(RequestHandlerContext requestHandlerContext) throws Exception {
        AssetSyncConfiguration config = requestHandlerContext.executionContext().configuration();
        int timeoutMs = config.readDataTimeoutMs();
        ScheduledExecutorService scheduledExecutorService = requestHandlerContext.executionContext()
                .getExecutor(ExecutionContext.Pool.NON_BLOCKING);
        final GetDBCallback callback = createCallback(requestHandlerContext);
        ListenableFuture getAssetTask = getAssetTask(callback, requestHandlerContext);
        // The scheduler from the NON_BLOCKING pool only schedules the readDataTimeoutMs timer; the
        // read itself does not run there. A read that outlasts the timer, or that fails with an
        // exception the read leaves unreported, ends the step with an error.
        Futures.addCallback(Futures.withTimeout(getAssetTask,
                timeoutMs, TimeUnit.MILLISECONDS,
                scheduledExecutorService), new FutureCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onError(t instanceof TimeoutException ? AssetSyncError.TIMEOUT : AssetSyncError.INTERNAL_ERROR,
                        "Error while fetching asset from database: " + t);
            }
        }, scheduledExecutorService);
        return new RequestStepResult(callback.operationCompleteFuture());
    }

    private GetDBCallback createCallback(RequestHandlerContext requestHandlerContext) {
        return new GetDBCallback(requestHandlerContext);
    }

    private ListenableFuture getAssetTask(final GetDBCallback callback,
                                          final RequestHandlerContext requestHandlerContext) {

        // The execution context must be an ExecutionContextImpl, or this cast throws
        // ClassCastException.
        AssetSyncDatabase db = ((ExecutionContextImpl) requestHandlerContext.executionContext()).getDatabase();
        final AssetRegistryImpl assetRegistry = new AssetRegistryImpl(db);

        return requestHandlerContext.executionContext().submit(ExecutionContext.Pool.BLOCKING,
                new Runnable() {
            @Override
            public void run() {
                getAssetListFromDB(assetRegistry, requestHandlerContext, callback);

            }
        });
    }

    /**
     * Only AssetDAOException becomes an INTERNAL_ERROR here. Any other exception leaves this
     * method without calling the callback, and execute reports it.
     */
    public void getAssetListFromDB(AssetRegistryImpl assetRegistry, RequestHandlerContext requestHandlerContext,
                                         GetDBCallback callback) {
        // variable to hold the asset info from DB
        List<Asset> assetList;
        Log.i(TAG, "Getting all assets from DB for sync job");
        try {
            // database call to get whole asset list.
            assetList = assetRegistry.getAssetList(null, null, null);
            //Process data to be persisted and deleted in the sync job.
            processDataToBePersistedAndDeleted(requestHandlerContext, assetList);
            //update callback to process next steps for sync with result as assetList from db.
            callback.onSuccess(assetList);
        } catch (AssetDAOException e) {
            Log.e(TAG,"Error while fetching asset from database " + requestHandlerContext, e);
            callback.onError(AssetSyncError.INTERNAL_ERROR, "Error while fetching asset from database");
        }
    }

    /**
     * Helper method to process and format data to be persisted and deleted to be used in further steps.
     * Following set of data will be set in request context
     *   AssetMapToBePersisted - Map of assets from EASS that are not in the database, keyed by scoped asset name and version.
     *   AssetMapToBeDeleted - Map of assets from the database that are not in EASS, keyed by scoped asset name and version.
     *
     * @param requestHandlerContext request context for this sync request.
     * @param assetListFromDB assets currently registered in the database.
     */
    private void processDataToBePersistedAndDeleted(RequestHandlerContext requestHandlerContext,
                                                    List<Asset> assetListFromDB) {
        //Convert the list to Map keyed by scoped asset name and version
        Map<String, Asset> assetMapFromDB = new HashMap<String, Asset>();
        //Another map with key : assetscopeid+assetName to be used in step to replace
        // and copy assets with upgraded versions.
        Map<String, Asset> assetScopeMapFromDB = new HashMap<>();

        String assetName;
        // Example: DB holds {A@1, B@1} and EASS holds {A@1, B@2, C@1}. The common key is A@1. B@2
        // and C@1 are persisted, and B@2 takes B@1's path and attributes. B@1 is deleted.
        for(Asset asset: assetListFromDB) {
            assetName = Constants.getScopedAssetName(asset.getScopeId(), asset.getName());
            assetMapFromDB.put(Constants.getSyncJobDataMapKey(assetName, asset.getVersion()), asset);
            // This map is keyed by scoped name only, so if the DB holds several versions of one
            // asset, the last one in the list wins.
            assetScopeMapFromDB.put(assetName, asset);
        }
        //Get collection of set for common assets between EASS and device database.
        Map<String, Asset> eassAssets  =
                (Map<String,Asset>) requestHandlerContext.getObjectAttribute(RequestContextAttributeNames.ASSET_LIST_RETRIEVED_FROM_EASS);
        // A missing EASS map counts as empty, so nothing is persisted and every DB asset lands in
        // the delete map.
        if(eassAssets == null) eassAssets = new HashMap<String, Asset>();
        // This only finds matches if the EASS map uses the same getSyncJobDataMapKey keys as the
        // DB map. The intersection is a separate collection computed once, so both removals below
        // use the same common keys.
        Collection<String> commonAssetList = CollectionUtils.intersection(eassAssets.keySet(), assetMapFromDB.keySet());

        // Removing through keySet drops the entries from eassAssets itself.
        eassAssets.keySet().removeAll(commonAssetList); //Remove the common asset to get assets to be persisted
        ExecutionContextImpl context = (ExecutionContextImpl)requestHandlerContext.executionContext();
        File defaultDownloadPath = context.getFilesDir();
        // The Asset objects from EASS are modified in place before they are stored as the persist
        // map.
        for(Asset asset: eassAssets.values()) {
            assetName = Constants.getScopedAssetName(asset.getScopeId(), asset.getName());
            Asset existingAsset = assetScopeMapFromDB.get(assetName);
            if (existingAsset != null) {
                // newly installed assets that are new versions of existing assets will
                // be found in assetScopeMapFromDB
                Log.d(TAG, " Existing Asset versions updated, Path : "+existingAsset.getStoragePath());
                // set the new asset to point to the old asset location.
                asset.setStoragePath(existingAsset.getStoragePath());
                // A new version keeps the old version's attributes as well as its storage
                // location.
                asset.setAttributes(existingAsset.getAttributes());
            } else {
                // Assets with no earlier version under the same scoped name are placed in the app
                // files directory.
                asset.setStoragePath(defaultDownloadPath.toString());
            }
        }
        //now put the assets to be persisted in context
        requestHandlerContext.setAttribute(RequestContextAttributeNames.ASSET_MAP_TO_BE_PERSISTED,
                eassAssets==null?(new HashMap<String, Asset>()):eassAssets);

        assetMapFromDB.keySet().removeAll(commonAssetList); //Remove the common assets to get assets to be deleted
                                                        // from database for the device
        //now put the assets to be deleted in context
        requestHandlerContext.setAttribute(RequestContextAttributeNames.ASSET_MAP_TO_BE_DELETED,
                assetMapFromDB==null?(new HashMap<String, Asset>()):assetMapFromDB);
    }

    /**
     * Class to call update database in next step on success of fetching asset list from db
     * In case of error fail the job.
     */
    class GetDBCallback extends StepOperationCallback implements Callback {
        public GetDBCallback(RequestHandlerContext requestHandlerContext) {
            super(requestHandlerContext);
        }

        /**
         * The argument is ignored. The next step reads the persist and delete maps from the
         * context attributes. ALL_REQUEST_STEPS_MAP must contain "update_asset_data_step".
         */
        @Override
        public void onSuccess(Object object) {
            // get the next step to be executed, updating asset table and call back
            RequestStep nextRequestStep = ((Map<String, RequestStep>) getRequestHandlerContext().
                    getObjectAttribute(RequestContextAttributeNames.ALL_REQUEST_STEPS_MAP))
                    .get("update_asset_data_step");
            setResult(new RequestStepResult(nextRequestStep));
        }

        @Override
        public void onError(AssetSyncError assetSyncError, String errorMessage) {
            // fail the step when there is an error while fetching
            setError(assetSyncError, errorMessage);
        }
    }
}
