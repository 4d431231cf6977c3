/*
 * Streams a cached asset file from device storage into the response's data stream. execute takes
 * the record that the database step left in ASSET_TO_BE_PERSISTED and builds a response whose
 * stream uses the configured buffer size. It then submits the copy to the blocking pool and
 * returns the response at once. The copy's outcome is reported later through the request's
 * response callback with onAssetEOF. Before copying, a record whose stored directory differs from
 * the current download directory is rewritten and its file moved. A file that is empty or missing
 * has its record and file removed.
 */
package com.amazon.assetsync.handler.getasset.steps;

import android.util.Log;

import com.amazon.assetsync.config.AssetSyncConfiguration;
import com.amazon.assetsync.handler.getasset.GetAssetResponse;
import com.amazon.assetsync.handler.getasset.GetAssetResponseCallback;
import com.amazon.assetsync.handler.infra.core.ExecutionContext;
import com.amazon.assetsync.handler.infra.core.ExecutionContextImpl;
import com.amazon.assetsync.handler.infra.core.RequestHandlerContext;
import com.amazon.assetsync.handler.infra.db.AssetDAOException;
import com.amazon.assetsync.handler.infra.db.AssetRegistryImpl;
import com.amazon.assetsync.handler.infra.db.AssetSyncDatabase;
import com.amazon.assetsync.handler.infra.db.entity.Asset;
import com.amazon.assetsync.handler.infra.multistep.BaseRequestStep;
import com.amazon.assetsync.handler.infra.multistep.RequestStepResult;
import com.amazon.assetsync.log.Tag;
import com.amazon.assetsync.metrics.MetricUtils;
import com.amazon.assetsync.util.GetAssetResponseFactory;
import com.amazon.assetsync.util.GetAssetResponseFactoryImpl;
import com.google.common.io.Files;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WriteAssetToStreamStep extends BaseRequestStep
{
    private static final String TAG = Tag.create(WriteAssetToStreamStep.class);
    private static final String METRIC_SOURCE = WriteAssetToStreamStep.class.getSimpleName();
    /**
     * Builds the response for each request. The no-argument constructor uses
     * GetAssetResponseFactoryImpl, and the other constructor lets a different factory be supplied.
     */
    private final GetAssetResponseFactory mGetAssetResponseFactory;

    public WriteAssetToStreamStep()
    {
        this(new GetAssetResponseFactoryImpl());
    }

    public WriteAssetToStreamStep(GetAssetResponseFactory getAssetResponseFactory)
    {
        this.mGetAssetResponseFactory = getAssetResponseFactory;
    }

    @Override
    public RequestStepResult execute(final RequestHandlerContext requestHandlerContext) throws Exception
    {
        final AssetSyncConfiguration configuration = requestHandlerContext.executionContext().configuration();
        final Asset asset = (Asset)requestHandlerContext.getObjectAttribute(
                RequestContextAttributeNames.ASSET_TO_BE_PERSISTED);

        // The record must be set before this step runs; without it the step fails before any
        // response or task is created.
        if (asset == null)
        {
            throw new IllegalStateException("asset should not be null");
        }

        final GetAssetResponse getAssetResponse = mGetAssetResponseFactory.create(configuration.dataStreamBufferSize());
        final int timeOutMs = configuration.readDataTimeoutMs();
        final ScheduledExecutorService executionContext =
                requestHandlerContext.executionContext().getExecutor(ExecutionContext.Pool.NON_BLOCKING);

        final ListenableFuture getDataTask = submitReadDataTask(asset, requestHandlerContext, getAssetResponse);
        Futures.withTimeout(getDataTask, timeOutMs, TimeUnit.MILLISECONDS, executionContext);
        // The response is handed back before the copy finishes, so the background task writes into
        // a stream the caller already holds, and completion is signalled through onAssetEOF.
        return new RequestStepResult(getAssetResponse);
    }

    private ListenableFuture submitReadDataTask(final Asset asset, final RequestHandlerContext requestHandlerContext,
            final GetAssetResponse getAssetResponse)
    {
        final GetAssetResponseCallback responseCallback = requestHandlerContext.responseCallback();
        return requestHandlerContext.executionContext()
                .submit(ExecutionContext.Pool.BLOCKING, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        processDataFromFileToStream(requestHandlerContext, asset, getAssetResponse,
                                responseCallback);
                    }
                });
    }

    /**
     * Runs on the blocking pool. ASSET_DOWNLOAD_PATH must hold a non-null string, since it is
     * compared with equals outside any try block. A null value throws without calling onAssetEOF.
     */
    public void processDataFromFileToStream(final RequestHandlerContext requestHandlerContext, Asset asset,
            GetAssetResponse getAssetResponse, GetAssetResponseCallback responseCallback )
    {
        String getAssetDwnDir= requestHandlerContext.
                getStringAttribute(RequestContextAttributeNames.ASSET_DOWNLOAD_PATH);

        // When the download directory now differs from the stored one, the record is pointed at
        // the new directory and the file is moved. The record is written before the move; if that
        // write fails, the failure is reported and nothing is moved. If the move fails, that is
        // only logged, so the file can stay at the old path. The length check below then sees a
        // missing file and removes the record.
        if (!getAssetDwnDir.equals(asset.getStoragePath()))
        {
            try
            {
                // change in Storage path, move
                String oldDwnDir = asset.getStoragePath();
                Log.d(TAG, "Old Storage path : "+oldDwnDir
                        +" new Storage : "+getAssetDwnDir);
                asset.setStoragePath(getAssetDwnDir);
                File existingDownload = new File(oldDwnDir, asset.filePath());
                File newDownload = new File(getAssetDwnDir, asset.filePath());
                deleteUpdateAsset(asset, existingDownload, newDownload, requestHandlerContext);
            }
            catch (AssetDAOException dao_exception)
            {
                dao_exception.printStackTrace();
                // The file stays at the old path and its record stays valid: report the failure.
                responseCallback.onAssetEOF(false, dao_exception.getMessage());
                return;
            }
        }
        // Reads the same attribute again, so after a move the file is looked up under the new
        // directory.
        File assetDirectory = new File(requestHandlerContext.
                getStringAttribute(RequestContextAttributeNames.ASSET_DOWNLOAD_PATH));
        File assetFileOnDevice = new File(assetDirectory, asset.filePath());
        Log.i(TAG, "Writing bytes to outputStream " + requestHandlerContext);
        // try-with-resources closes the output stream when the block ends: after onAssetEOF(true)
        // on success, and before the catch reports an error.
        try (OutputStream outputStream = getAssetResponse.getDataStream().createOutputStream())
        {
            // File.length returns 0 for a missing file, so a file that failed to move or was never
            // written is treated like an empty one. Its record and file are deleted, and the
            // thrown exception is reported below as a failed EOF. If removing the record throws
            // instead, that exception's message is the one reported.
            if (!isAssetFileOnDeviceValid(assetFileOnDevice))
            {
                deleteAsset(asset, assetFileOnDevice, requestHandlerContext);
                throw  new IllegalStateException("Cached Asset is empty");
            }
            Files.copy(assetFileOnDevice, outputStream);
            Log.i(TAG, "Done writing asset to stream " + requestHandlerContext);
            responseCallback.onAssetEOF(true, null);
            // Counted only after the copy and the successful EOF report.
            MetricUtils.recordCountIncrementByOne(METRIC_SOURCE, "CachedAssetReturned");
        }
        catch (Exception exception)
        {
            Log.e(TAG, "Error while writing bytes for " + requestHandlerContext, exception);
            responseCallback.onAssetEOF(false, exception.getMessage());
        }
    }

    public boolean isAssetFileOnDeviceValid(File assetFile)
    {
        // Only the size is checked; the contents are not inspected.
        return (assetFile.length() > 0);
    }

    /**
     * The database record is removed first, so if that throws AssetDAOException the file is left
     * in place. The boolean from File.delete is ignored, so a file that cannot be deleted stays on
     * disk without a record.
     */
    public void deleteAsset(Asset assetToDelete, File assetFileOnDevice, RequestHandlerContext requestHandlerContext)
            throws AssetDAOException
    {
        AssetSyncDatabase assetSyncDatabase =
                ((ExecutionContextImpl) requestHandlerContext.executionContext()).getDatabase();
        final AssetRegistryImpl assetRegistry = new AssetRegistryImpl(assetSyncDatabase);

        assetRegistry.removeAsset(assetToDelete);
        assetFileOnDevice.delete();
    }

    public void deleteUpdateAsset(Asset assetToUpdate, File existingDownload,
                                   File newDownload, RequestHandlerContext requestHandlerContext)
            throws AssetDAOException
    {
        AssetSyncDatabase assetSyncDatabase =
                ((ExecutionContextImpl) requestHandlerContext.executionContext()).getDatabase();
        final AssetRegistryImpl assetRegistry = new AssetRegistryImpl(assetSyncDatabase);
        assetRegistry.createOrUpdateAsset(assetToUpdate);
        try
        {
            Files.move(existingDownload, newDownload);
        }
        catch (Exception exception)
        {
            Log.d(TAG, "Error moving file to new path " + exception.getMessage());
        }
    }
}
