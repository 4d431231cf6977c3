package com.amazon.assetsync.handler.infra.multistep;

import com.amazon.assetsync.AssetSyncError;
import com.amazon.assetsync.handler.infra.core.ErrorResponse;
import com.amazon.assetsync.handler.infra.core.RequestHandlerContext;
import com.amazon.assetsync.handler.infra.core.Response;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

/**
 * A StepOperationCallback class that is used for a single step
 */
public class StepOperationCallback {

    /**
     * outcome of whether the RequestStep has been complete.
     */
    private final SettableFuture<RequestStepResult> mOperationCompleteFuture;

    /**
     * Reference to the request handler context.
     */
    private final RequestHandlerContext mRequestHandlerContext;

    /**
     * Constructor for the StepOperationCallback.
     *
     * @param requestHandlerContext     Request handler context
     */
    public StepOperationCallback(RequestHandlerContext requestHandlerContext) {
        // One future per instance. SettableFuture accepts only the first set, so only the first
        // call to setResult or setError takes effect and later ones are ignored.
        mOperationCompleteFuture = SettableFuture.create();
        mRequestHandlerContext = requestHandlerContext;
    }

    /**
     * @return A completion state on the operation. It will be filled when the operation completes, but until then, it
     *         will not be set.
     */
    public ListenableFuture<RequestStepResult> operationCompleteFuture() {
        // Can be wrapped in a STEP_IN_PROGRESS result so the pipeline waits until setResult or
        // setError is called.
        return mOperationCompleteFuture;
    }

    /**
     * @return Gets the current handler context
     */
    public RequestHandlerContext getRequestHandlerContext() {
        return mRequestHandlerContext;
    }

    /**
     * When we reach a RequestStepResult, we need to set that result and push it out to the callback.
     * This step should actually take care of triggering that information through the mOperationCompleteFuture
     *
     * @param result    The RequestStepResult with a state and a next step or response.
     */
    public void setResult(RequestStepResult result) {
        // A null result is accepted by the future. The pipeline callback then reports it as an
        // internal error.
        mOperationCompleteFuture.set(result);
    }

    /**
     * Create a request step result which has the error with the message string. Then
     * wrap that request step result into the mOperationCompleteFuture so that it can be
     * reported back to the caller.
     *
     * @param errorType       The reason for the error to be reported.
     * @param errorMessage    An error message for reporting.
     */
    public void setError(AssetSyncError errorType, String errorMessage) {
        // Errors are delivered as a successful REQUEST_DONE result holding an ErrorResponse, not
        // as a failed future, so the request ends with this response.
        final Response error = new ErrorResponse(errorType, errorMessage);

        final RequestStepResult requestStepResult = new RequestStepResult(error);
        setResult(requestStepResult);
    }
}
