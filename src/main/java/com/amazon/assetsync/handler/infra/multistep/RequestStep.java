package com.amazon.assetsync.handler.infra.multistep;

import com.amazon.assetsync.handler.infra.core.RequestHandlerContext;
import com.google.common.util.concurrent.FutureCallback;

/**
 * The request step interface. Each multi step request handler is chained in a certain order. This interface
 * describes the individual steps of the chain.
 */
public interface RequestStep {
    /**
     * The primary entry point for request processing by the individual steps.
     *
     * May invoke the requestStepCallback callback asynchronously.
     *
     * @param requestHandlerContext Handler context to process this step
     * @param requestStepCallback A callback to invoke when the step processing completes or encounters an error
     */
    public void handle(final RequestHandlerContext requestHandlerContext,
            final FutureCallback<RequestStepResult> requestStepCallback);
}
