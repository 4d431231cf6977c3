/*
 * Runs one step of a manifest request that brings local asset storage in line with two asset maps
 * held in the request context. A background task deletes the files of invalidated assets, and its
 * callback then purges those assets from the database. Each asset to keep is fetched over HTTP,
 * and a blocking-pool task streams the body into storage. A latch holds the step until every fetch
 * has ended or a time limit passes. Each asset written successfully is appended to a shared
 * context list, and a final blocking task bulk-inserts that list into the database.
 */
package com.amazon.assetsync.handler.getAssetManifest.steps;

import android.util.Log;

import com.amazon.assetsync.AssetSyncError;
import com.amazon.assetsync.auth.Callback;
import com.amazon.assetsync.config.AssetSyncConfiguration;
import com.amazon.assetsync.handler.getAssetManifest.GetAssetManifestSuccessfulResponse;
import com.amazon.assetsync.handler.getasset.steps.RequestContextAttributeNames;
import com.amazon.assetsync.handler.infra.core.ExecutionContext;
import com.amazon.assetsync.handler.infra.core.ExecutionContextImpl;
import com.amazon.assetsync.handler.infra.core.RequestHandlerContext;
import com.amazon.assetsync.handler.infra.db.AssetDAOException;
import com.amazon.assetsync.handler.infra.db.AssetRegistryImpl;
import com.amazon.assetsync.handler.infra.db.AssetSyncDatabase;
import com.amazon.assetsync.handler.infra.db.entity.Asset;
import com.amazon.assetsync.handler.infra.http.HttpExecutionContext;
import com.amazon.assetsync.handler.infra.http.HttpResponseCallback;
import com.amazon.assetsync.handler.infra.multistep.BaseRequestStep;
import com.amazon.assetsync.handler.infra.multistep.RequestStepResult;
import com.amazon.assetsync.log.Tag;
import com.amazon.assetsync.metrics.MetricUtils;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 1. Delete files from internal storage for assets that were invalidated
 * 2. Issue CloudFront requests to fetch the asset bodies
 * 3. Persist the successfully fetched asset bodies
 * to device's internal storage
 * 4. Persist assetRecords to DB
 */
public class UpdateAssetDataStep extends BaseRequestStep {
    /**
     * Source name under which every metric in this step is recorded.
     */
    private static final String METRIC_SOURCE = UpdateAssetDataStep.class.getSimpleName();
    private final String TAG = Tag.create(UpdateAssetDataStep.class);
    /**
     * Start time in nanoseconds used by each duration metric; it is set again for every enqueued
     * request, so durations recorded later measure from the most recent request.
     */
    private long requestStartTime;

    public UpdateAssetDataStep() {
    }

    @Override
    public RequestStepResult execute(final RequestHandlerContext requestHandlerContext) throws Exception {
        final AssetSyncConfiguration configuration = requestHandlerContext.executionContext().configuration();

        // This count is raised once here and once more per asset that has a URL, so three
        // fetchable assets give four increments.
        MetricUtils.recordCountIncrementByOne(METRIC_SOURCE, "CdnRequestCount");
        requestStartTime = System.nanoTime();
        // Read timeout in milliseconds; it bounds the delete, write and insert tasks and scales
        // the latch wait.
        int timeOutMs = configuration.readDataTimeoutMs();

        // Both maps come from earlier steps through context attributes; the delete map may be
        // absent, but the persist map is dereferenced below without a check and must be present.
        Map <String, Asset> assetsToBeDeleted =
                (Map<String, Asset>) requestHandlerContext.getObjectAttribute(RequestContextAttributeNames.ASSET_MAP_TO_BE_DELETED);
        Map<String, Asset> assetsToBePersisted =
                (Map<String, Asset>) requestHandlerContext.getObjectAttribute(RequestContextAttributeNames.ASSET_MAP_TO_BE_PERSISTED);


        final ScheduledExecutorService nonBlockingExecutorServiceForDeleteOperation =
                requestHandlerContext.executionContext().getExecutor(ExecutionContext.Pool.NON_BLOCKING);

        // Copies the values into a list, using an empty list when the map is null or empty, so the
        // delete task and its callback always run, even with nothing to delete.
        final List<Asset> assetsToBeDeletedList = (assetsToBeDeleted != null &&
                CollectionUtils.isNotEmpty(assetsToBeDeleted.values()))
                ? new ArrayList<>(assetsToBeDeleted.values()): new ArrayList<Asset>();

        // The delete task is not awaited; it runs on the blocking pool alongside the downloads
        // below.
        final ListenableFuture dataDeleteTask = submitDeleteDataFromFileTask(requestHandlerContext,
                assetsToBeDeletedList,
                new DataDeleteCallback(requestHandlerContext));

        // Schedules a timeout on the non-blocking pool so that Guava cancels the delete task if it
        // has not finished within timeOutMs; the returned future is not kept.
        Futures.withTimeout(dataDeleteTask,
                timeOutMs,
                TimeUnit.MILLISECONDS,
                nonBlockingExecutorServiceForDeleteOperation);


        // One count per asset to persist; assets without a URL, failed requests, failed responses
        // and finished write tasks each release one count.
        final CountDownLatch countDownLatch = new CountDownLatch(assetsToBePersisted.size());

        for(Asset asset: assetsToBePersisted.values()){
            // An asset with no URL cannot be fetched, so its count is released at once and it is
            // never written or inserted.
            if(StringUtils.isEmpty(asset.getUrl())){
                countDownLatch.countDown();
                continue;
            }
            Request httpRequest = createCloudFrontRequest(asset.getUrl());

            // The step assumes the execution context also implements HttpExecutionContext; if it
            // does not, this cast throws.
            HttpExecutionContext httpContext = (HttpExecutionContext) requestHandlerContext.executionContext();
            MetricUtils.recordCountIncrementByOne(METRIC_SOURCE, "CdnRequestCount");
            requestStartTime = System.nanoTime();

            // The callback releases the latch itself when the fetch fails, and otherwise hands the
            // count to the write task it submits.
            GetCDNResponseCallback callback = createCallback(requestHandlerContext, asset, countDownLatch);

            httpContext.enqueueHttpRequest(httpRequest, callback);
        }

        //We wait for certain interval before we fetch and save all the data.
        //We can increase this but it will hold up the threads and slow down other requests
        countDownLatch.await(timeOutMs * 2 * assetsToBePersisted.size(), TimeUnit.MILLISECONDS);

        // Wait budget example: a 5000 ms timeout and 3 assets give 30000 ms; with an empty map the
        // latch starts at zero and await returns at once.
        final ScheduledExecutorService nonBlockingExecutorServiceForBulkInsertOperation =
                requestHandlerContext.executionContext().getExecutor(ExecutionContext.Pool.NON_BLOCKING);

        // Runs after the wait, so it inserts only the assets whose writes finished in time; writes
        // that finish later are added to the list but are not inserted by this task.
        final ListenableFuture bulkInsertTask = bulkInsertAssetsToDb(
                requestHandlerContext);

        Futures.withTimeout(bulkInsertTask,
                timeOutMs,
                TimeUnit.MILLISECONDS,
                nonBlockingExecutorServiceForBulkInsertOperation);

        // The step reports success whatever the download, write or insert outcome; failures show
        // only in logs, metrics and callback errors.
        return new RequestStepResult(new GetAssetManifestSuccessfulResponse());
    }

    /**
     * Package-private factory that binds one callback to one asset and to the shared latch.
     */
    GetCDNResponseCallback createCallback(RequestHandlerContext requestHandlerContext, Asset asset,
                                          CountDownLatch countDownLatch){
        return new GetCDNResponseCallback(requestHandlerContext, asset, countDownLatch);
    }

     /**
      * Reads the database from the execution context, which must be an ExecutionContextImpl, and
      * runs the insert on the blocking pool.
      */
     private ListenableFuture bulkInsertAssetsToDb(final RequestHandlerContext requestHandlerContext) {
        final AssetSyncDatabase database =
                ((ExecutionContextImpl) requestHandlerContext.executionContext()).getDatabase();
        final AssetRegistryImpl assetRegistry = new AssetRegistryImpl(database);

        return requestHandlerContext.executionContext().submit(
                ExecutionContext.Pool.BLOCKING,
                new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "performing bulk insert of assets in DB");
                        try {
                            // The list is created only by DataWriteCallback.onSuccess, so when no
                            // asset was written it stays null and nothing is inserted.
                            if(requestHandlerContext.getObjectAttribute(RequestContextAttributeNames.ASSET_LIST_TO_BE_PERSISTED) !=null) {
                    /*
                    * This call inserts the assetList to the database passed to the constructor
                    * of the  assetRegistry class.
                    * */
                                assetRegistry.bulkInsertAssets((ArrayList<Asset>)
                                        requestHandlerContext.getObjectAttribute(RequestContextAttributeNames.ASSET_LIST_TO_BE_PERSISTED));
                                Log.i(TAG,
                                        String.format("Done writing asset list with size %s to database ",
                                        ((ArrayList<Asset>)requestHandlerContext
                                                .getObjectAttribute(RequestContextAttributeNames.ASSET_LIST_TO_BE_PERSISTED)).size()));
                            }
                        } catch (AssetDAOException e) {
                            // A database failure is only logged; the files already written stay in
                            // storage.
                            Log.e(TAG, "Error while persisting data  " + requestHandlerContext, e);
                        } finally {
                            // Recorded in finally, so the duration is logged whether the insert
                            // ran, was skipped or failed.
                            MetricUtils.recordDuration(METRIC_SOURCE, "UpdateAssetDataDuration",
                                    MetricUtils.getDurationGivenStart(requestStartTime));
                        }
                    }
                }
        );
    }

    /**
     * Called from DataDeleteCallback only after the file deletions finish, so database rows are
     * purged after their files.
     */
    private ListenableFuture deleteAssetFromDb(final RequestHandlerContext requestHandlerContext, final List<Asset> assetList) {
        final AssetSyncDatabase database =
                ((ExecutionContextImpl) requestHandlerContext.executionContext()).getDatabase();
        final AssetRegistryImpl assetRegistry = new AssetRegistryImpl(database);

        return requestHandlerContext.executionContext().submit(
                ExecutionContext.Pool.BLOCKING,
                new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "Deleting asset from DB " + requestHandlerContext);

                        try {
                    /*
                    * This call deletes the assetList from the database
                    * by purging it from the asset table
                    * */
                            assetRegistry.purgeAssets(assetList);
                            // A database error is logged and not reported further, so the step's
                            // result does not change.
                            Log.d(TAG, "Done deleting assetList from database " + assetList);
                        } catch (AssetDAOException e) {
                            Log.e(TAG, "Error while deleting data  " + requestHandlerContext, e);

                        }
                    }
                }
        );
    }

    /**
     * Chooses the directory before submitting; the write task resolves asset.filePath() against
     * it.
     */
    private ListenableFuture submitWriteDataToFileTask(final Response response, final RequestHandlerContext
            requestHandlerContext, final Asset asset, final Callback callback, final CountDownLatch countDownLatch) {
        final String downloadPath = asset.getStoragePath();
        final File file;
        // An asset with no storage path is written under the context's files directory.
        if(downloadPath == null) {
            file = ((ExecutionContextImpl)requestHandlerContext.executionContext()).getFilesDir();
        }
        else {
            file = new File(downloadPath);
        }
        // The latch is released by the write task's finally block, not by the HTTP callback, so
        // the step waits for the file write itself.
        return requestHandlerContext.executionContext().submit(
                ExecutionContext.Pool.BLOCKING,
                new Runnable() {
                    @Override
                    public void run() {
                        processSuccessfulHTTPReadResponse(response, requestHandlerContext, asset, callback, countDownLatch, file);
                    }
                }
        );
    }

    /**
     * Writes the response body to filesDir/asset.filePath() in 1 KB chunks. On success the asset
     * goes to callback.onSuccess. After a write or read error the partial file is deleted and onError
     * is reported.
     */
    public void processSuccessfulHTTPReadResponse(Response response, RequestHandlerContext requestHandlerContext, Asset asset, Callback callback, CountDownLatch countDownLatch, File filesDir) {
        Log.i(TAG, "Start reading asset body for " + requestHandlerContext);
        // The file path is resolved against filesDir, and the directory check below guarantees it
        // cannot escape that root through ".." segments or links.
        File downloadedFile = new File(filesDir,asset.filePath());

        InputStream inputStream = null;
        FileOutputStream fos = null;
        byte[] data = new byte[1024];
        int nRead;
        boolean fileWriteErrorFlag = false;

        try {
            inputStream = response.body().source().inputStream();
            // Checked before the output stream is opened, so a rejected path creates no file; the
            // finally block still closes the input and releases the latch.
            if (!isInsideDirectory(filesDir, downloadedFile)) {
                Log.e(TAG, "Asset file path is outside of the storage directory for " + requestHandlerContext);
                callback.onError(AssetSyncError.INTERNAL_ERROR, "invalid asset file path.");
                return;
            }
            fos = new FileOutputStream(downloadedFile);
            // After a write error the body is still drained, but nothing more is written
            while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
               // Once a write fails, later chunks are read and thrown away, so the body is still
               // read to the end.
               if(fileWriteErrorFlag)
                    continue;
                try {
                    fos.write(data,0,nRead);
                } catch (Exception ex) {
                    fileWriteErrorFlag = true;
                    Log.e(TAG, "While writing data file", ex);
                }
            }
            Log.i(TAG, "Done writing the assetBody to outputStream" + requestHandlerContext);
            // Only a fully written file reaches onSuccess, which adds the asset to the list for
            // the database insert.
            if(!fileWriteErrorFlag) {
                callback.onSuccess(asset);
                Log.i(TAG, "Done persisting the asset" + requestHandlerContext);
            } else {
                downloadedFile.delete();
                callback.onError(AssetSyncError.INTERNAL_ERROR, "error while writing the data to file.");
            }
            // This duration is recorded after both a clean and a failed write, but not when an
            // exception reaches the outer catch.
            MetricUtils.recordDuration(METRIC_SOURCE, "GetAssetDataDuration",
                    MetricUtils.getDurationGivenStart(requestStartTime));
        } catch (Exception e) {
            // A read failure leaves no partial file behind and counts as a write failure, so the
            // asset is not added to the persist list.
            Log.e(TAG, "Error while reading asset body for " + requestHandlerContext, e);
            // A non-null stream means this call created the file, so only then is there a partial
            // file to remove.
            if (fos != null) {
                downloadedFile.delete();
            }
            callback.onError(AssetSyncError.INTERNAL_ERROR, "error while reading the asset body.");
        } finally{
            Util.closeQuietly(fos);
            Util.closeQuietly(inputStream);
            // Runs on every path, including the early return, so each write task releases exactly
            // one latch count.
            countDownLatch.countDown();
        }
    }

    /**
     * Resolves each asset's file from its storage path and filePath(), and pairs it with the base
     * directory it must stay within.
     */
    private ListenableFuture submitDeleteDataFromFileTask(final RequestHandlerContext requestHandlerContext, final List<Asset> assetList, final Callback callback) {
        return requestHandlerContext.executionContext().submit(
                ExecutionContext.Pool.BLOCKING,
                new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG,"Start reading asset body for " + requestHandlerContext);
                        List<File> fileList = new ArrayList<File>();
                        List<File> baseDirList = new ArrayList<File>();
                        for(Asset asset: assetList) {
                            // With a null storage path, File(String, String) uses filePath()
                            // alone, which is then relative to the working directory.
                            fileList.add(new File(asset.getStoragePath(), asset.filePath()));
                            // A null storage path maps to File(""), whose canonical path is the
                            // working directory, so the relative file from the line above is
                            // checked against that.
                            baseDirList.add(asset.getStoragePath() != null
                                    ? new File(asset.getStoragePath()) : new File(""));
                        }
                        try {
                            for (int i = 0; i < fileList.size(); i++) {
                                File downloadedFile = fileList.get(i);
                                // Files that resolve outside their base are skipped but stay in
                                // the list passed to onSuccess, so their database rows are still
                                // purged.
                                if (!isInsideDirectory(baseDirList.get(i), downloadedFile)) {
                                    Log.e(TAG, "Skipping asset file outside of the storage directory for "
                                            + requestHandlerContext);
                                    continue;
                                }
                                // The boolean result of delete() is ignored, so a missing or
                                // undeletable file does not stop the loop.
                                downloadedFile.delete();
                            }
                            // Reached only when no exception occurs; the whole list goes to the
                            // callback, which purges it from the database.
                            callback.onSuccess(assetList);
                            MetricUtils.recordCountIncrementByOne(METRIC_SOURCE, "UnCachedAssetReturned");
                            MetricUtils.recordDuration(METRIC_SOURCE, "GetAssetDataDuration",
                                    MetricUtils.getDurationGivenStart(requestStartTime));
                        } catch (Exception e) {
                            Log.e(TAG, "Error while deleting asset from file for " + requestHandlerContext, e);
                            callback.onError(AssetSyncError.INTERNAL_ERROR, "error while deleting the data from file.");
                        }
                    }
                }
        );
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links; getCanonicalPath can throw
     * IOException, which each caller catches in its outer handler.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        // The trailing separator keeps a sibling such as /data/files2/a from matching the base
        // /data/files; the base directory itself does not match, because its path lacks the
        // separator.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    /**
     * Builds a plain GET request for the asset URL with the default builder settings.
     */
    static Request createCloudFrontRequest(String assetLocation) {
        return new Request.Builder()
                .url(assetLocation)
                .build();
    }


    /**
     * Handles one asset's CDN response, making sure the latch count is released exactly once,
     * whether here or by the write task.
     */
    class GetCDNResponseCallback extends HttpResponseCallback{

        /**
         * The asset this callback fetches; it is passed to the write task and, on success, to the
         * persist list.
         */
        Asset asset = null;
        CountDownLatch countDownLatch;
        public GetCDNResponseCallback(final RequestHandlerContext requestHandlerContext, Asset asset,
                                      CountDownLatch countDownLatch) {
            super(requestHandlerContext);
            this.asset = asset;
            this.countDownLatch = countDownLatch;
        }

        @Override
        public RequestStepResult processSuccessfulResponse(final Response response) throws Exception {
            // A response without a body cannot be streamed; the exception is caught in onResponse,
            // which sets the error and releases the latch.
            if (response.body() == null) {
                throw new IllegalArgumentException("null in response body");
            }

            final AssetSyncConfiguration configuration = getRequestHandlerContext()
                    .executionContext().configuration();
            final ScheduledExecutorService nonBlockingExecutorService =
                    getRequestHandlerContext().executionContext().getExecutor(ExecutionContext.Pool.NON_BLOCKING);
            // The write task owns the latch count from here on, so this method does not count
            // down.
            final ListenableFuture dataWriteTask = submitWriteDataToFileTask(response, getRequestHandlerContext(), asset,
                    new DataWriteCallback(getRequestHandlerContext()), countDownLatch);
            // Schedules a timeout on the non-blocking pool so that Guava cancels a write task that
            // runs longer than the read timeout.
            Futures.withTimeout(dataWriteTask, configuration.readDataTimeoutMs(),
                    TimeUnit.MILLISECONDS, nonBlockingExecutorService);

            // Returned as soon as the write is queued, so the result does not show whether the
            // file was saved.
            return new RequestStepResult(new GetAssetManifestSuccessfulResponse());
        }

        // Network failure: release the latch so the step does not wait for this asset
        @Override
        public void onFailure(Request request, IOException e) {
            super.onFailure(request, e);
            countDownLatch.countDown();
        }

        @Override
        public void onResponse(Response response) {
            // A null response cannot be inspected, so it is recorded as an internal error and the
            // count is released.
            if (response == null) {
                Log.e(TAG, "Got null response in onResponse() callback!");
                setError(AssetSyncError.INTERNAL_ERROR, "null response received");
                countDownLatch.countDown();
            } else {
                Log.i(TAG, String.format("HTTP Response code for CDN request is: %d for %s",
                        response.code(), getRequestHandlerContext()));
                // Any status outside the 2xx range is treated as a failed fetch.
                if (!response.isSuccessful()) {
                    // 404 maps to NOT_FOUND and any other failure status to INTERNAL_ERROR. Either
                    // way the body is closed, so the connection goes back to the pool, and the
                    // asset's count is released.
                    Util.closeQuietly(response.body());
                    switch (response.code()) {
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            setError(AssetSyncError.NOT_FOUND, "Error " + response);
                            countDownLatch.countDown();
                            break;
                        default:
                            setError(AssetSyncError.INTERNAL_ERROR, "Error " + response);
                            countDownLatch.countDown();
                            break;
                    }
                } else {
                    try {
                        // On a successful status the write task takes over the latch; only when
                        // submission throws is the count released here.
                        setResult(processSuccessfulResponse(response));
                    } catch (Exception e) {
                        setError(AssetSyncError.INTERNAL_ERROR, "processSuccessfulResponse failure: " + e.getMessage());
                        countDownLatch.countDown();
                    }

                }
            }
        }
    }

    /**
     * Runs the database purge for invalidated assets once their files have been deleted.
     */
    class DataDeleteCallback implements Callback {
        private final RequestHandlerContext mRequestHandlerContext;

        public DataDeleteCallback(final RequestHandlerContext requestHandlerContext) {
            mRequestHandlerContext = requestHandlerContext;
        }

        /**
         * The result is the asset list the delete task passed in; it is copied into a fresh list
         * before the purge is submitted.
         */
        @Override
        public void onSuccess(Object result) {
            List<Asset> assetList = new ArrayList<Asset>((Collection<Asset>) result);
            deleteAssetFromDb(mRequestHandlerContext,assetList);
        }

        /**
         * When file deletion fails, only a failure metric is recorded and the database rows stay
         * in place.
         */
        @Override
        public void onError(AssetSyncError error, String message) {
            MetricUtils.recordFailure(METRIC_SOURCE, "DataDeleteFailure");
        }
    }

    /**
     * Collects the assets whose bodies were written to storage so that the bulk insert can persist
     * them.
     */
    class DataWriteCallback implements Callback {
        private final RequestHandlerContext mRequestHandlerContext;

        public DataWriteCallback(final RequestHandlerContext requestHandlerContext) {
            mRequestHandlerContext = requestHandlerContext;
        }

        @Override
        public void onSuccess(Object result) {
            // Appends the written asset to the shared list attribute and creates the list if it is
            // absent. bulkInsertAssetsToDb reads this attribute, so only assets written before the
            // insert runs are persisted. Writes finish together on the blocking pool, so the
            // check, create and append hold the request's lock.
            Asset asset = (Asset)result;
            synchronized (mRequestHandlerContext) {
                ArrayList<Asset> assetList = new ArrayList<Asset>();
                if (mRequestHandlerContext.getObjectAttribute(RequestContextAttributeNames.ASSET_LIST_TO_BE_PERSISTED) != null) {
                    assetList = (ArrayList<Asset>)mRequestHandlerContext
                            .getObjectAttribute(RequestContextAttributeNames.ASSET_LIST_TO_BE_PERSISTED);
                }
                assetList.add(asset);
                mRequestHandlerContext.setAttribute(RequestContextAttributeNames.ASSET_LIST_TO_BE_PERSISTED, assetList);
            }
        }

        /**
         * A failed write records a failure metric, and the asset is not added to the persist list.
         */
        @Override
        public void onError(AssetSyncError error, String message) {
            MetricUtils.recordFailure(METRIC_SOURCE, "DataWriteFailure");
        }
    }
}
