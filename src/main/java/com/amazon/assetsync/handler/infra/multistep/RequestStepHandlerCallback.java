package com.amazon.assetsync.handler.infra.multistep;

import android.util.Log;

import com.amazon.assetsync.AssetSyncError;
import com.amazon.assetsync.handler.infra.core.RequestHandlerContext;
import com.amazon.assetsync.handler.infra.core.Response;
import com.amazon.assetsync.log.Tag;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * RequestStepHandlerCallback class to listen for processing pipeline's callbacks
 * to know when a particular step of every stage is complete, or when some other event
 * needs to be done to process the request
 */
public class RequestStepHandlerCallback implements FutureCallback<RequestStepResult> {

    private static final String TAG = Tag.create(RequestStepHandlerCallback.class);

    /**
     * Context for request handling
     */
    private final RequestHandlerContext mRequestHandlerContext;

    /**
     * Constructor for the RequestStepHandlerCallback. It is required by the request step
     * handling calls, so we need a reference to it in our constructor.
     *
     * @param requestHandlerContext     requestHandler Context to operate within.
     */
    public RequestStepHandlerCallback(final RequestHandlerContext requestHandlerContext) {
        // Every callback path dereferences the context, so a missing one is rejected here rather
        // than on a worker thread later.
        if (requestHandlerContext == null) {
            throw new IllegalArgumentException();
        }

        mRequestHandlerContext = requestHandlerContext;
    }

    /**
     * A method that is called when a request step is completed.
     *
     * We need to see (a) did I generate a result, or (b) did we still have some work to do?
     *
     * In the case of returning a request step, we were given a chance to run, and now its time
     * to move onto the next step.
     *
     * In the case of having a future step result, we want to complete that future step.
     *
     * @param requestStepResult     The result of the completed step.
     */
    @Override
    public void onSuccess(RequestStepResult requestStepResult) {
        // A null result only records an internal error on the context; no state is inspected.
        if (validateStepResult(requestStepResult)) {

            // Once the context is cancelled, results are dropped: no response is set, no next step
            // starts and no future is awaited, so the pipeline simply stops.
            if (!mRequestHandlerContext.isCancelled()) {
                // There is no default branch. A state not listed here takes no action at all, so a
                // new CompletionState needs its own case.
                switch (requestStepResult.completionState()) {
                    case REQUEST_DONE:
                        requestProcessingDone(requestStepResult.response());
                        break;

                    case STEP_DONE:
                        // Never null here: the STEP_DONE constructor leaves response and future
                        // null, so the result's own check demands a next step.
                        doNextStep(requestStepResult.next());
                        break;

                    case STEP_IN_PROGRESS:
                        waitForStepCompletion(requestStepResult.futureRequestStepResult());
                        break;
                }
            }
        }
    }

    /**
     * Validates the RequestStepResult object to verify we dont have an issue with it. This is
     * checked by whether there was a null object and worry about it.
     *
     * @param requestStepResult     The object we give to the validateStepResult method.
     * @return                      Whether or not we had a problem.
     */
    private boolean validateStepResult(RequestStepResult requestStepResult) {
        boolean isValid = true;

        if (requestStepResult == null) {
            isValid = false;
            notifyErrorCallback("Unexpected null value for RequestStepResult");
        }

        return isValid;
    }

    /**
     * Request processing is done, so we set the response on the request handler context.
     *
     * @param response       The final response of the request.
     */
    private void requestProcessingDone(Response response) {
        Log.i(TAG, "Completed request processing for " + mRequestHandlerContext);
        mRequestHandlerContext.setResponse(response);
    }

    /**
     * The current step is done and the RequestStepResult object carries the next step.
     * In this case we want to continue our work flow. We will recurse with the next step
     * by calling handle with ourselves.
     *
     * @param nextStep  We maintain the next step inside of the RequestStepResult object to allow for step to step
     *                  transition.
     */
    private void doNextStep(RequestStep nextStep) {
        Log.i(TAG, "Completed step processing for " + mRequestHandlerContext);
        // The same callback instance follows the request through every step, and the chain
        // continues until some step returns REQUEST_DONE.
        nextStep.handle(mRequestHandlerContext, this);
    }

    /**
     * Instead of making progress with our RequestStepResult object, we have one that still
     * needs to be completed. We have to make sure that this thing gets properly completed.
     * We recurse with the future object, so that the underlying handlers will complete out
     * task.
     *
     * @param future        A future telling us about the items that are still in progress
     */
    private void waitForStepCompletion(ListenableFuture<RequestStepResult> future) {
        Log.i(TAG, "Waiting for step to complete for " + mRequestHandlerContext);
        // Re-registers this callback on the inner future, expecting onSuccess or onFailure again
        // with its outcome. That outcome may itself be another STEP_IN_PROGRESS, so waits can nest
        // to any depth.
        mRequestHandlerContext.registerCurrentHandlingFuture(future, this);
    }

    /**
     * On any error, we have no local method to handle errors. The only thing we do is notify
     * the caller of the error and move on. We also output an error log with that breaking information,
     * all important stuff to work with of course.
     *
     * @param errorMessage      An error message to output with our error log.
     */
    private void notifyErrorCallback(String errorMessage) {
        Log.e(TAG, "Internal error: " + errorMessage + " for " + mRequestHandlerContext);
        mRequestHandlerContext.setRequestError(AssetSyncError.INTERNAL_ERROR, errorMessage);
    }

    /**
     * Called when the step failed with an exception. Unless the context is already cancelled,
     * the failure is reported as an internal error.
     * @param thrownError         The exception that caused the failure.
     */
    @Override
    public void onFailure(Throwable thrownError) {
        // A failure arriving after cancellation is only logged as a warning. No error is set on
        // the context.
        if (mRequestHandlerContext.isCancelled()) {
            // It is possible for some in-flight actions to get cancelled events afterwards (e.g. due to a racing
            // condition). Since the operation has already been cancelled, we are not recording the cancellation failure
            Log.w(TAG, String.format("onFailure received on already cancelled context %s.",
                    mRequestHandlerContext), thrownError);
        }
        else {
            Log.e(TAG, "onFailure", thrownError);
            // A null exception message yields "RequestStep failure: null".
            notifyErrorCallback("RequestStep failure: " + thrownError.getMessage());
        }
    }
}
