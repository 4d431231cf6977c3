package com.amazon.assetsync.handler.getasset.steps;

import com.amazon.assetsync.AssetSyncError;
import com.amazon.assetsync.auth.AuthTokenProvider;
import com.amazon.assetsync.auth.Callback;
import com.amazon.assetsync.handler.infra.core.RequestHandlerContext;
import com.amazon.assetsync.handler.infra.multistep.BaseRequestStep;
import com.amazon.assetsync.handler.infra.multistep.RequestStep;
import com.amazon.assetsync.handler.infra.multistep.RequestStepResult;
import com.amazon.assetsync.handler.infra.multistep.StepOperationCallback;

/**
 * Represents a GetAsset step that obtains an authentication token.
 */
public class AuthTokenStep extends BaseRequestStep {
    /**
     * Constructs a new AuthTokenStep object with the specified information.
     * @param authTokenProvider the provider of auth tokens
     * @param nextStepHandler the next step to run
     */
    public AuthTokenStep(final AuthTokenProvider authTokenProvider, final RequestStep nextStepHandler) {
        // The base class receives the next step here, and onSuccess hands it back through
        // nextStep().
        super(nextStepHandler);

        if (authTokenProvider == null) {
            throw new IllegalArgumentException("authTokenProvider cannot be null");
        }

        mAuthTokenProvider = authTokenProvider;
    }

    @Override
    public RequestStepResult execute(final RequestHandlerContext requestHandlerContext) throws Exception {
        GetTokenCallback callback = createCallback(requestHandlerContext);
        // The provider may answer later and on another thread, so the step returns a future that
        // completes when onSuccess or onError is called.
        mAuthTokenProvider.requestAuthenticationToken(callback);

        return new RequestStepResult(callback.operationCompleteFuture());
    }

    /**
     * Package-private and overridable, so a subclass in this package can supply a different
     * callback.
     */
    GetTokenCallback createCallback(final RequestHandlerContext requestHandlerContext) {
        return new GetTokenCallback(requestHandlerContext);
    }

    class GetTokenCallback extends StepOperationCallback implements Callback {

        public GetTokenCallback(final RequestHandlerContext requestHandlerContext) {
            super(requestHandlerContext);
        }

        /**
         * Called when an authentication token is available.
         * @param token the auth token obtained.
         */
        @Override
        public void onSuccess(final Object token) {
            // The token is stored before the result is set, so it is already in the context when
            // the next step, GetAssetMetadataStep, reads this attribute.
            getRequestHandlerContext().setAttribute(RequestContextAttributeNames.AUTH_TOKEN_ATTRIBUTE_NAME, token);
            setResult(new RequestStepResult(nextStep()));
        }

        /**
         * Called when the authentication provider was unable to obtain an authentication token.
         * @param error the error enumeration
         * @param message the error message
         */
        @Override
        public void onError(final AssetSyncError error, final String message) {
            setError(error, message);
        }
    }

    private final AuthTokenProvider mAuthTokenProvider;
}
