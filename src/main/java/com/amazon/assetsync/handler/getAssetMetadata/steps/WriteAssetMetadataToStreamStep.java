/*
 * Acts as the closing step of the metadata pipeline. It turns the metadata string stored by the
 * previous step, or "{}" when that is absent or empty, into a GetAssetResponse, which it returns
 * at once. The string is written as UTF-8 into the response's data stream by a task on the
 * blocking pool. The task reports its end through the GetAssetResponseCallback unwrapped from the
 * context's EnsureOnceResponseCallback. The write is bounded by the configured read-data timeout,
 * which is scheduled on the non-blocking pool.
 */
package com.amazon.assetsync.handler.getAssetMetadata.steps;

import android.text.TextUtils;
import android.util.Log;

import com.amazon.assetsync.config.AssetSyncConfiguration;
import com.amazon.assetsync.handler.getasset.GetAssetResponse;
import com.amazon.assetsync.handler.getasset.GetAssetResponseCallback;
import com.amazon.assetsync.handler.getasset.steps.RequestContextAttributeNames;
import com.amazon.assetsync.handler.infra.core.EnsureOnceResponseCallback;
import com.amazon.assetsync.handler.infra.core.ExecutionContext;
import com.amazon.assetsync.handler.infra.core.RequestHandlerContext;
import com.amazon.assetsync.handler.infra.multistep.BaseRequestStep;
import com.amazon.assetsync.handler.infra.multistep.RequestStepResult;
import com.amazon.assetsync.log.Tag;
import com.amazon.assetsync.util.GetAssetResponseFactory;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.OutputStreamWriter;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Step which writes the asset metadata to the data stream of a {@link GetAssetResponse}
 */
public class WriteAssetMetadataToStreamStep extends BaseRequestStep
{
    private final static String TAG = Tag.create(WriteAssetMetadataToStreamStep.class);

    private final static String METRIC_SOURCE = WriteAssetMetadataToStreamStep.class.getSimpleName();

    /**
     * Creates the response object whose data stream receives the metadata.
     */
    private GetAssetResponseFactory mGetAssetResponseFactory;

    public WriteAssetMetadataToStreamStep(GetAssetResponseFactory getAssetResponseFactory) {

        mGetAssetResponseFactory = getAssetResponseFactory;
    }

    /**
     * Creates the response and submits a blocking task, bounded by the read data timeout,
     * which writes the stored metadata (or "{}" if none) to the response data stream.
     */
    @Override
    public RequestStepResult execute(final RequestHandlerContext requestHandlerContext) throws Exception {

        AssetSyncConfiguration configuration = requestHandlerContext.executionContext().configuration();

        // A String put there by GetAllMatchingFlavorMetadataStep; null if it was never set.
        final String assetMetadata = (String) requestHandlerContext.getObjectAttribute(RequestContextAttributeNames.METADATA_TO_BE_WRITTEN);

        // TextUtils.isEmpty covers both null and "", so the consumer always receives a JSON
        // object.
        String responseData = TextUtils.isEmpty(assetMetadata) ? "{}" : assetMetadata;

        // Created before the write is submitted, because the task writes into this response's
        // stream.
        final GetAssetResponse getAssetResponse = mGetAssetResponseFactory.create(configuration.dataStreamBufferSize());

        int timeOutMs = configuration.readDataTimeoutMs();
        ScheduledExecutorService nonBlockingExecutorService = requestHandlerContext.executionContext().
                getExecutor(ExecutionContext.Pool.NON_BLOCKING);
        ListenableFuture<?> dataWriteTask = submitWriteDataTask(responseData, requestHandlerContext, getAssetResponse);
        // The returned future is not kept. Its effect is that Guava cancels the write task if it
        // has not finished within timeOutMs.
        Futures.withTimeout(dataWriteTask, timeOutMs,
                TimeUnit.MILLISECONDS, nonBlockingExecutorService);

        // Returned before the data is written; the reader is fed as the background task fills the
        // stream.
        return new RequestStepResult(getAssetResponse);
    }

    private ListenableFuture<?> submitWriteDataTask(final String assetMetadata, final RequestHandlerContext requestHandlerContext,
                                                    final GetAssetResponse getAssetResponse)
    {
        // Assumes the context's callback is an EnsureOnceResponseCallback wrapping a
        // GetAssetResponseCallback; any other type makes execute throw ClassCastException.
        final GetAssetResponseCallback responseCallback = (GetAssetResponseCallback)
                ((EnsureOnceResponseCallback) requestHandlerContext.responseCallback()).getCallback();
        return requestHandlerContext.executionContext().submit(ExecutionContext.Pool.BLOCKING, new Runnable() {
            @Override
            public void run() {
                // Try-with-resources closes the writer and the underlying stream on both success
                // and failure.
                try (OutputStreamWriter osw = new OutputStreamWriter(getAssetResponse.getDataStream().createOutputStream(), "UTF-8")) {
                    osw.write(assetMetadata);
                    // Flushing pushes the encoder's buffered characters into the stream before end
                    // of data is reported.
                    osw.flush();
                    responseCallback.onAssetEOF(true, null);
                } catch (Exception e) {
                    Log.e(TAG, "Error while writing bytes for " + requestHandlerContext, e);
                    // The reported message is the exception's message, which may be null.
                    responseCallback.onAssetEOF(false, e.getMessage());
                }
            }
        });
    }

}
