package com.amazon.assetsync.handler.infra.multistep;

import android.util.Log;

import com.amazon.assetsync.AssetSyncError;
import com.amazon.assetsync.handler.infra.core.ErrorResponse;
import com.amazon.assetsync.handler.infra.core.ExecutionContext;
import com.amazon.assetsync.handler.infra.core.RequestHandlerContext;
import com.amazon.assetsync.log.Tag;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Callable;

/**
 * Base class for implementing RequestStep. Derived classes should override execute method.
 */
public abstract class BaseRequestStep implements RequestStep {

    private static final String TAG = Tag.create(BaseRequestStep.class);

    /**
     * Null when built with the no-arg constructor; nextStep() returns it unchanged, so callers
     * must handle a missing next step.
     */
    private final RequestStep mNextStep;

    public BaseRequestStep() {
        this(null);
    }

    public BaseRequestStep(RequestStep nextStep) {
        mNextStep = nextStep;
    }

    @Override
    public void handle(RequestHandlerContext requestHandlerContext,
            final FutureCallback<RequestStepResult> requestStepCallback) {
        // Logs the concrete subclass name, not BaseRequestStep, so each step in the pipeline can
        // be told apart in the log.
        Log.i(TAG, String.format("%s to handle %s", getClass().getSimpleName(), requestHandlerContext));

        //pass off the information to a callable wrapper which will call our troublemaker execute method
        //if it doesnt work, it will wrap up our runtime exception with the proper information and return
        Callable<RequestStepResult> requestHandlerCallable = new RequestStepHandlerCallable(requestHandlerContext);

        //once we have the return information from the callable, it is registered in the current handling future
        ListenableFuture<RequestStepResult> futureRequestStepResult =
                requestHandlerContext.executionContext().submit(ExecutionContext.Pool.NON_BLOCKING, requestHandlerCallable);
        // The callback is not attached to the future here. Both go to the context, which decides
        // how the step's outcome reaches the callback.
        requestHandlerContext.registerCurrentHandlingFuture(futureRequestStepResult, requestStepCallback);
    }

    /**
     * The primary callback for moving forward in the pipeline. Returns the next step to call.
     *
     * @return the next step for the pipeline to do
     */
    public RequestStep nextStep() {
        return mNextStep;
    }

    /**
     * Lets the inner callable log the concrete step's name. Inside RequestStepHandlerCallable,
     * getClass() alone would name the callable class.
     */
    private RequestStep getOuterClass() {
        return this;
    }

    /**
     * This is a wrapper class around the RequestHandlerContext which accepts and allows us to pass it to the
     * execute method. This allows us to use futures and so forth.
     */
    class RequestStepHandlerCallable implements Callable<RequestStepResult> {

        final RequestHandlerContext mRequestHandlerContext;

        /**
         * Creates a new RequestStepHandlerCallable
         */
        public RequestStepHandlerCallable(RequestHandlerContext requestHandlerContext) {
            mRequestHandlerContext = requestHandlerContext;
        }

        /**
         * This will call the execute method and return it, unless there are errors. If we have a runtime exception
         * or a checked exception, we will catch them and wrap them up in a RequestStepResult
         * @return      A RequestStepResult to be executed - either the abstract method's execute stuff, or
         *              a request step result telling us that there was a runtime exception.
         * @throws Exception    Not thrown in practice; all exceptions are wrapped in the result.
         */
        @Override
        public RequestStepResult call() throws Exception {
            // Only Exception is caught. An Error thrown by execute() escapes call() and fails the
            // submitted future instead.
            RequestStepResult requestStepResult = null;
            try {
                Log.i(TAG, String.format("%s is executing with %s", getOuterClass().getClass().getSimpleName(),
                        mRequestHandlerContext));
                requestStepResult = execute(mRequestHandlerContext);
                // A null result is turned into an exception so it is reported like any other
                // failure, rather than passed on as null.
                if (requestStepResult == null) {
                    throw new RuntimeException("execute() returned null");
                }
            }
            catch (Exception e) {
                // The failure becomes a REQUEST_DONE result carrying an ErrorResponse, so the
                // callback ends the request through onSuccess rather than onFailure. A null
                // exception message shows up as "failure:null".
                requestStepResult = new RequestStepResult(new ErrorResponse(AssetSyncError.INTERNAL_ERROR,
                        "RequestStepHandlerCallable failure:" + e.getMessage()));
            }
            return requestStepResult;
        }
    }

    /**
     * The primary entry point for request processing by the individual steps of a multi-step request handler pipeline.
     * Derived class should override this.
     *
     * @param requestHandlerContext Handler context to process this step
     *
     * @return The step result
     * @throws Exception
     */
    public abstract RequestStepResult execute(RequestHandlerContext requestHandlerContext) throws Exception;
}
