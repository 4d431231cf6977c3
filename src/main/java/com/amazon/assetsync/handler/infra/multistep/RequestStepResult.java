package com.amazon.assetsync.handler.infra.multistep;

import com.amazon.assetsync.handler.infra.core.Response;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Class that represents the outcome of a requestStep processing. It can have several different outcomes:
 *    1.    Response is ready (REQUEST_DONE)
 *    2.    Next step in the processing pipeline is ready (STEP_DONE)
 *    3.    Future is running asynchronously and we have to wait for it to complete (STEP_IN_PROGRESS)
 */
public class RequestStepResult {
    /**
     * The different outcomes for the processing
     */
    public enum CompletionState {
        REQUEST_DONE,   // The response is ready
        STEP_DONE,      // The result is ready to be consumed by the next step in the processing pipeline
        STEP_IN_PROGRESS     // Currently running step's result is descoped. Need to asynchronously wait for future.
    }

    /**
     * Each public constructor fixes the state, so the state always matches the one non-null field.
     * The other two fields stay null.
     */
    private final CompletionState mCompletionState;

    private final Response mResponse;

    private final RequestStep mNextRequestStepHandler;

    private final ListenableFuture<RequestStepResult> mFutureRequestStepResult;

    /**
     * Creates and initializes the object when the request is done (mCompletionState == REQUEST_DONE)
     *
     * @param response The response. See response()
     */
    public RequestStepResult(Response response) {
        this(CompletionState.REQUEST_DONE, response, null, null);
    }

    /**
     * Creates and initializes the object when current step is done and the next should execute (mCompletionState == STEP_DONE)
     *
     * @param nextRequestStepHandler The next request step that should execute. See next()
     */
    public RequestStepResult(RequestStep nextRequestStepHandler) {
        this(CompletionState.STEP_DONE, null, nextRequestStepHandler, null);
    }

    /**
     * Creates and initializes the object when current step is descoped and needs to wait for future
     * (mCompletionState == STEP_IN_PROGRESS)
     *
     * @param futureRequestStepResult The future of the result from the asynchronous part of the step. See futureRequestStepResult()
     */
    public RequestStepResult(ListenableFuture<RequestStepResult> futureRequestStepResult) {
        this(CompletionState.STEP_IN_PROGRESS, null, null, futureRequestStepResult);
    }

    /* Private constructor for validation of input parameters */
    private RequestStepResult(CompletionState completionState, Response response, RequestStep nextRequestStepHandler,
            ListenableFuture<RequestStepResult> futureRequestStepResult) {
        // Only reachable through the private constructor, and the public ones always pass a state.
        if (completionState == null) {
            throw new IllegalArgumentException("completionState must not be null");
        }
        // Each public constructor passes null for two of the three values, so this check demands
        // that its own value is non-null. For example, new RequestStepResult((Response) null)
        // throws. A bare null literal is ambiguous between the overloads and needs a cast.
        if ((response == null) && (nextRequestStepHandler == null) && (futureRequestStepResult == null)) {
            throw new IllegalArgumentException("At least one of the following cannot be null:"
                    + "response, nextRequestStepHandler, futureRequestStepResult");
        }

        mCompletionState = completionState;
        mResponse = response;
        mNextRequestStepHandler = nextRequestStepHandler;
        mFutureRequestStepResult = futureRequestStepResult;
    }

    /**
     * @return The completion state of the processing
     */
    public CompletionState completionState() {
        return mCompletionState;
    }

    /**
     * @return Returns the response if the completion state is REQUEST_DONE. Will return null otherwise
     */
    public Response response() {
        // Null for STEP_DONE and STEP_IN_PROGRESS results. Never null for REQUEST_DONE.
        return mResponse;
    }

    /**
     * @return Returns the next request step that should execute if the CompletionState is STEP_DONE
     */
    public RequestStep next() {
        return mNextRequestStepHandler;
    }

    /**
     * @return Returns the future of the result from the asynchronous part of the step if the CompletionState is
     *          STEP_IN_PROGRESS
     */
    public ListenableFuture<RequestStepResult> futureRequestStepResult() {
        return mFutureRequestStepResult;
    }
}
