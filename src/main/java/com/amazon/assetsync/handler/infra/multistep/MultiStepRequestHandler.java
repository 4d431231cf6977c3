package com.amazon.assetsync.handler.infra.multistep;

import android.util.Log;

import com.amazon.assetsync.handler.getasset.steps.RequestContextAttributeNames;
import com.amazon.assetsync.handler.infra.core.ExecutionContext;
import com.amazon.assetsync.handler.infra.core.Request;
import com.amazon.assetsync.handler.infra.core.RequestHandler;
import com.amazon.assetsync.handler.infra.core.RequestHandlerContext;
import com.amazon.assetsync.handler.infra.core.RequestHandlerContextImpl;
import com.amazon.assetsync.handler.infra.core.Response;
import com.amazon.assetsync.handler.infra.core.ResponseCallback;
import com.amazon.assetsync.log.Tag;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

/**
 * MultiStepRequestHandler class that encapsulates a
 * sequential sequence of processing steps
 */
public class MultiStepRequestHandler implements RequestHandler {
    private static final String TAG = Tag.create(MultiStepRequestHandler.class);

    // Starting request handling step (i.e. the beginning of the step--> step--> step processing pipeline)
    private final RequestStep mFirstStep;

    /**
     * ExecutionContext to use for handling the request including scheduling of steps.
     */
    private final ExecutionContext mExecutionContext;

    /**
     * The steps by name, with "first_step" starting the chain; steps look later ones up in it
     * under ALL_REQUEST_STEPS_MAP. Null for a handler built from its first step alone.
     */
    private Map<String, RequestStep> mRequestSteps;

    /**
     * The answers of requests handled through a synchronous context, until their callers take them.
     */
    private final Map<Request, SettableFuture<Response>> mSyncResponses = new ConcurrentHashMap<>();

    /**
     * Constructs a new MultiStepRequestHandler
     *
     * @param executionContext Execution context use for scheduling steps. Steps can execute in different thread pools
     * @param firstStep First request step handler of the multi step pipeline
     */
    public MultiStepRequestHandler(ExecutionContext executionContext, RequestStep firstStep) {
        // Neither argument is checked. A null first step fails only when handle() is called.
        mExecutionContext = executionContext;
        mFirstStep = firstStep;
    }

    /**
     * Constructs a new MultiStepRequestHandler whose chain starts at the step named "first_step".
     *
     * @param executionContext Execution context use for scheduling steps
     * @param requestSteps The steps of the pipeline by name
     */
    public MultiStepRequestHandler(ExecutionContext executionContext, Map<String, RequestStep> requestSteps) {
        this(executionContext, requestSteps.get("first_step"));
        mRequestSteps = requestSteps;
    }

    /**
     * Public interface to start the whole request process. Takes the request completely from the step handling
     * #1 to the designated final step.
     *
     * @param request Request to process
     * @param responseCallback Callback to report progress to
     */
    @Override
    public void handle(Request request, ResponseCallback responseCallback) {
        Log.i(TAG, "Starting handling request " + request);
        // Each call builds a fresh context, so cancel state and the response are per request and
        // one handler can serve many requests.
        final RequestHandlerContext requestHandlerContext = createRequestHandlerContext(request, responseCallback);
        requestHandlerContext.setAttribute(RequestContextAttributeNames.ALL_REQUEST_STEPS_MAP, mRequestSteps);

        //start the RequestStepHandler with the first request step handler.
        //this starts the chain of step-->step-->step and has a callback to return to for errors or progress
        mFirstStep.handle(requestHandlerContext, new RequestStepHandlerCallback(requestHandlerContext));
    }

    /**
     * Creates the request handler context
     *
     * @param request Request to process
     * @param responseCallback Callback to report progress to
     * @return RequestHandlerContext context to use for processing the step
     */
    public RequestHandlerContext createRequestHandlerContext(Request request, ResponseCallback responseCallback) {
        // Public and overridable, so a subclass can supply its own context implementation for
        // every request this handler starts.
        return new RequestHandlerContextImpl(mExecutionContext, request, responseCallback);
    }

    /**
     * Creates a request handler context whose response is kept for {@link #waitForSyncResponse},
     * so a caller can wait for the answer of a request it handed to this handler.
     *
     * @param request Request to process
     * @return RequestHandlerContext context to use for processing the step
     */
    public RequestHandlerContext createSyncRequestHandlerContext(Request request) {
        final SettableFuture<Response> response = SettableFuture.create();
        mSyncResponses.put(request, response);
        return new RequestHandlerContextImpl(mExecutionContext, request, new ResponseCallback() {
            @Override
            public void onResponse(Response answer) {
                response.set(answer);
            }
        });
    }

    /**
     * Blocks until the request, handled through a synchronous context, has been answered.
     *
     * @param request Request that was handed to {@link #handle}
     * @return the response to the request
     */
    public Response waitForSyncResponse(Request request) throws InterruptedException, ExecutionException {
        try {
            return mSyncResponses.get(request).get();
        } finally {
            mSyncResponses.remove(request);
        }
    }
}
