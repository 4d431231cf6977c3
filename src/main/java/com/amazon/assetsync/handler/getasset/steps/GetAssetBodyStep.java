/*
 * Downloads an asset body. It sends the HTTP request that an earlier step stored in the request
 * context. When a successful response arrives, it hands a GetAssetResponse back at once, while a
 * background task on the blocking pool copies the body into that response's data stream. A timer
 * on the non-blocking pool bounds the read. Both futures are kept as context attributes, so
 * whichever finishes first clears both and cancels the other. The end of the body, or a read
 * failure, is reported through the application's GetAssetResponseCallback via onAssetEOF.
 */
package com.amazon.assetsync.handler.getasset.steps;

import android.util.Log;

import com.amazon.assetsync.AssetSyncError;
import com.amazon.assetsync.config.AssetSyncConfiguration;
import com.amazon.assetsync.handler.getasset.GetAssetResponse;
import com.amazon.assetsync.handler.getasset.GetAssetResponseCallback;
import com.amazon.assetsync.handler.infra.core.EnsureOnceResponseCallback;
import com.amazon.assetsync.handler.infra.core.ErrorResponse;
import com.amazon.assetsync.handler.infra.core.ExecutionContext;
import com.amazon.assetsync.handler.infra.core.RequestHandlerContext;
import com.amazon.assetsync.handler.infra.http.HttpExecutionContext;
import com.amazon.assetsync.handler.infra.http.HttpResponseCallback;
import com.amazon.assetsync.handler.infra.multistep.BaseRequestStep;
import com.amazon.assetsync.handler.infra.multistep.RequestStepResult;
import com.amazon.assetsync.log.Tag;
import com.amazon.assetsync.util.GetAssetResponseFactory;
import com.amazon.assetsync.util.GetAssetResponseFactoryImpl;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.internal.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okio.Okio;

/**
 * Represents a GetAsset step that reads the data body and forwards it to the application.
 */
public class GetAssetBodyStep extends BaseRequestStep {
    /**
     * Constructs a new GetAssetBodyStep object.
     */
    public GetAssetBodyStep() {
        // Uses the default response factory; the package-private constructor below lets another
        // factory supply the GetAssetResponse objects.
        this(new GetAssetResponseFactoryImpl());
    }

    GetAssetBodyStep(final GetAssetResponseFactory getAssetResponseFactory) {
        mGetAssetResponseFactory = getAssetResponseFactory;
    }

    @Override
    public RequestStepResult execute(final RequestHandlerContext requestHandlerContext) throws Exception {
        RequestStepResult result;
        // The cast requires the context's executor to be an HttpExecutionContext, since that type
        // provides enqueueHttpRequest.
        HttpExecutionContext executionContext = (HttpExecutionContext) requestHandlerContext.executionContext();
        // GetAssetMetadataStep builds this request from the s3Url in the metadata and stores it
        // under this key.
        Request httpRequest = (Request) requestHandlerContext.getObjectAttribute(
                RequestContextAttributeNames.ASSET_SYNC_GET_ASSET_HTTPREQUEST);

        if (httpRequest != null) {
            GetAssetBodyResponseCallback callback = createGetAssetBodyResponseCallback(requestHandlerContext);
            executionContext.enqueueHttpRequest(httpRequest, callback);
            // The step's result is the callback's completion future, so the step finishes only
            // when the callback completes.
            result = new RequestStepResult(callback.operationCompleteFuture());
        } else {
            // Without a stored request, no network call is made and the step ends at once with an
            // INTERNAL_ERROR response instead of a future.
            result = new RequestStepResult(new ErrorResponse(AssetSyncError.INTERNAL_ERROR,
                    "GetAssetBodyStep: httpRequest cannot be null"));
        }

        return result;
    }

    /**
     * Package-private factory method, so a subclass can substitute the callback.
     */
    GetAssetBodyResponseCallback createGetAssetBodyResponseCallback(final RequestHandlerContext requestHandlerContext) {
        return new GetAssetBodyResponseCallback(requestHandlerContext);
    }

    class GetAssetBodyResponseCallback extends HttpResponseCallback {

        public GetAssetBodyResponseCallback(final RequestHandlerContext requestHandlerContext) {
            super(requestHandlerContext);
        }

        @Override
        public RequestStepResult processSuccessfulResponse(final com.squareup.okhttp.Response okHttpResponse)
                throws IOException {
            AssetSyncConfiguration configuration = getRequestHandlerContext().executionContext().configuration();
            // The response is built with the configured data stream buffer size, and the caller
            // receives it before any of the body has been read.
            final GetAssetResponse getAssetResponse = mGetAssetResponseFactory.create(
                configuration.dataStreamBufferSize());

            // The timeout is scheduled and stored before the read task starts, so the read task
            // can find and cancel it under DATAREAD_TIMEOUT_FUTURE when it finishes.
            Future timeoutFuture = submitReadTimeoutTask(getRequestHandlerContext(),
                configuration.readDataTimeoutMs());
            getRequestHandlerContext().setAttribute(RequestContextAttributeNames.DATAREAD_TIMEOUT_FUTURE,
                    timeoutFuture);

            Future downloadFuture = submitReadDataTask(okHttpResponse, getRequestHandlerContext(), getAssetResponse);
            getRequestHandlerContext().setAttribute(RequestContextAttributeNames.DATAREAD_TASK_FUTURE, downloadFuture);

            // Returning the response here completes the step while the body is still streaming in
            // the background.
            return new RequestStepResult(getAssetResponse);
        }

        private Future submitReadDataTask(final com.squareup.okhttp.Response okHttpResponse,
                                          final RequestHandlerContext requestHandlerContext,
                                          final GetAssetResponse getAssetResponse) {
            // The context's response callback must be an EnsureOnceResponseCallback wrapping a
            // GetAssetResponseCallback; any other type fails here with ClassCastException.
            final GetAssetResponseCallback responseCallback = (GetAssetResponseCallback)
                    ((EnsureOnceResponseCallback) requestHandlerContext.responseCallback()).getCallback();

            return requestHandlerContext.executionContext().submit(ExecutionContext.Pool.BLOCKING,
                new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "Start reading asset body for " + requestHandlerContext);
                        // try-with-resources closes the data stream's output on both paths, and
                        // readAll copies the whole body source into it before EOF is reported.
                        try (OutputStream os = getAssetResponse.getDataStream().createOutputStream()) {
                            okHttpResponse.body().source().readAll(Okio.sink(os));
                            Log.i(TAG, "Done reading asset body for " + requestHandlerContext);
                            responseCallback.onAssetEOF(true, null);
                        } catch (Exception e) {
                            Log.e(TAG, "Error while reading asset body for " + requestHandlerContext, e);
                            // On failure the HTTP body is also closed, and the exception message
                            // goes to onAssetEOF with success set to false.
                            Util.closeQuietly(okHttpResponse.body());
                            responseCallback.onAssetEOF(false, e.getMessage());
                        }
                        // Runs after either outcome; it clears both futures and cancels the
                        // pending timeout, because the read is over.
                        cleanUpAndCancelTasks(requestHandlerContext,
                                RequestContextAttributeNames.DATAREAD_TASK_FUTURE,
                                RequestContextAttributeNames.DATAREAD_TIMEOUT_FUTURE);
                    }
            });
        }

        private Future submitReadTimeoutTask(final RequestHandlerContext requestHandlerContext,
                                             final int readDataTimeoutMs) {
            // Fires once, readDataTimeoutMs after the response was processed; with 30000 it runs
            // 30 seconds later unless the read task cancelled it first. It then clears both
            // futures and interrupts the read task through cancel(true).
            return requestHandlerContext.executionContext().schedule(ExecutionContext.Pool.NON_BLOCKING,
                    new Runnable() {
                @Override
                public void run() {
                    Log.w(TAG, "Read data task did not complete within specified timeout. Interrupting "
                            + requestHandlerContext);

                    cleanUpAndCancelTasks(requestHandlerContext,
                            RequestContextAttributeNames.DATAREAD_TIMEOUT_FUTURE,
                            RequestContextAttributeNames.DATAREAD_TASK_FUTURE);
                }
            }, readDataTimeoutMs, TimeUnit.MILLISECONDS);
        }

        private void cleanUpAndCancelTasks(final RequestHandlerContext requestHandlerContext,
                                           final String futureToClearAttributeName,
                                           final String futureToInterruptAttributeName) {
            // The future to cancel is fetched before both attributes are cleared. If the other
            // task already ran this cleanup, the attribute reads back null and nothing is
            // cancelled.
            Future futureToInterrupt = (Future) requestHandlerContext.getObjectAttribute(futureToInterruptAttributeName);
            requestHandlerContext.setAttribute(futureToClearAttributeName, null);
            requestHandlerContext.setAttribute(futureToInterruptAttributeName, null);

            if (futureToInterrupt != null) {
                Log.i(TAG, "Cancelling " + futureToInterruptAttributeName + " for " + requestHandlerContext);
                // cancel(true) interrupts the target if it is still running; cancelling a task
                // that has already finished has no effect.
                futureToInterrupt.cancel(true);
            }
        }
    }

    private static final String TAG = Tag.create(GetAssetBodyStep.class);
    /**
     * Creates the GetAssetResponse for each successful response handled by this step's callbacks.
     */
    private final GetAssetResponseFactory mGetAssetResponseFactory;
}
