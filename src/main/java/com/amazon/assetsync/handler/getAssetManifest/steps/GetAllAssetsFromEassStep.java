/*
 * Builds an authenticated GET for the asset manifest, sends it through the execution context's
 * HTTP queue, and returns a future that the response callback completes. On success the parsed
 * manifest is stored in the request context as the EASS asset list, and control jumps to the step
 * registered as "get_all_assets_from_db_step" in the shared steps map. A missing auth token ends
 * the step with an internal error before any request is built. A forbidden response can route to
 * an optional auth retry step, limited by a retry count kept in the request context.
 */
package com.amazon.assetsync.handler.getAssetManifest.steps;

import android.util.Log;

import com.amazon.assetsync.AssetSyncError;
import com.amazon.assetsync.arcus.ArcusUtil;
import com.amazon.assetsync.config.AssetSyncConfiguration;
import com.amazon.assetsync.handler.getAssetManifest.steps.responseparser.AssetManifestResponseParser;
import com.amazon.assetsync.handler.getasset.steps.RequestContextAttributeNames;
import com.amazon.assetsync.handler.infra.core.ErrorResponse;
import com.amazon.assetsync.handler.infra.core.RequestHandlerContext;
import com.amazon.assetsync.handler.infra.db.entity.Asset;
import com.amazon.assetsync.handler.infra.http.HttpExecutionContext;
import com.amazon.assetsync.handler.infra.http.HttpResponseCallback;
import com.amazon.assetsync.handler.infra.multistep.BaseRequestStep;
import com.amazon.assetsync.handler.infra.multistep.RequestStep;
import com.amazon.assetsync.handler.infra.multistep.RequestStepResult;
import com.amazon.assetsync.log.Tag;
import com.amazon.assetsync.metrics.MetricUtils;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Map;

/**
 * Executes a GET request to the asset sync service to obtain
 * the manifest of assets.
 */
public class GetAllAssetsFromEassStep extends BaseRequestStep {
    static final String TAG = Tag.create(GetAllAssetsFromEassStep.class);
    static final String METRIC_SOURCE = GetAllAssetsFromEassStep.class.getSimpleName();

    static String MANIFEST_SEGMENT = "manifest";
    static String AUTH_ID_HEADER = "x-amz-access-token";
    static String ASSETS_SEGMENT = "assets";
    /**
     * Optional and set only through setAuthRetryStep; while it is null, forbidden responses are
     * never retried.
     */
    RequestStep mAuthRetryStep;

    final AssetManifestResponseParser mAssetManifestResponseParser;
    /**
     * Set from System.nanoTime just before the request is enqueued, and read by the callback to
     * record the manifest duration.
     */
    long requestStartTime;

    public GetAllAssetsFromEassStep(final AssetManifestResponseParser responseParser,
                                    final RequestStep nextStep) {
        super(nextStep);
        // The parser is required because the success callback uses it unconditionally.
        if (responseParser == null) {
            throw new IllegalArgumentException("parser must not be null");
        }
        mAssetManifestResponseParser = responseParser;
    }

    public void setAuthRetryStep(final RequestStep authRetryStep) {
        mAuthRetryStep = authRetryStep;
    }

    /**
     * {@inheritDoc}
     *
     * @param requestHandlerContext request context for this sync request.
     */
    @Override
    public RequestStepResult execute(RequestHandlerContext requestHandlerContext) throws Exception {
        final AssetSyncConfiguration config = requestHandlerContext.executionContext().configuration();
        final String authToken =
                requestHandlerContext.getStringAttribute(RequestContextAttributeNames.AUTH_TOKEN_ATTRIBUTE_NAME);

        final RequestStepResult result;
        // Without a token the step returns an error result directly: no request is built, no
        // callback is created, and only the AuthTokenUnavailable count is recorded.
        if (authToken == null) {
            MetricUtils.recordCountIncrementByOne(METRIC_SOURCE, "AuthTokenUnavailable");
            result = new RequestStepResult(new ErrorResponse(AssetSyncError.INTERNAL_ERROR, "Missing auth token"));
        } else {
            final Request request = createAssetManifestRequest(config.host(), authToken);
            // The cast requires the execution context to be an HttpExecutionContext; any other
            // implementation fails here with a ClassCastException.
            final HttpExecutionContext context =
                    (HttpExecutionContext) requestHandlerContext.executionContext();
            final GetAssetManifestResponseCallback callback = createCallback(requestHandlerContext);

            MetricUtils.recordCountIncrementByOne(METRIC_SOURCE, "ExtAssetSyncRequestCount");
            requestStartTime = System.nanoTime();

            // The returned future is not complete yet; the callback completes it once the HTTP
            // response or failure arrives.
            context.enqueueHttpRequest(request, callback);
            result = new RequestStepResult(callback.operationCompleteFuture());
        }
        return result;
    }

    /**
     * Creates the {@link GetAssetManifestResponseCallback} for this step.
     */
    GetAssetManifestResponseCallback createCallback(
            RequestHandlerContext requestHandlerContext) {
        return new GetAssetManifestResponseCallback(requestHandlerContext);
    }

    static Request createAssetManifestRequest(String appEndpoint, String authToken) throws Exception {
        // A malformed endpoint throws MalformedURLException, which propagates out of execute.
        final URL assetSyncServiceUrl = new URL(appEndpoint);
        final String versionSegment = ArcusUtil.getVersionSegment();

        final HttpUrl.Builder httpUrlBuilder =
                new HttpUrl.Builder()
                        .scheme(assetSyncServiceUrl.getProtocol())
                        .host(assetSyncServiceUrl.getHost())
                        .addEncodedPathSegment("eass")
                        .addEncodedPathSegment(versionSegment)
                        .addEncodedPathSegment(ASSETS_SEGMENT)
                        .addEncodedPathSegment(MANIFEST_SEGMENT);
        // URL.getPort returns -1 when the endpoint has no explicit port, so the builder keeps the
        // scheme's default port.
        if (assetSyncServiceUrl.getPort() > 0) {
            httpUrlBuilder.port(assetSyncServiceUrl.getPort());
        }
        final HttpUrl httpUrl = httpUrlBuilder.build();

        final URI assetSyncManifestURI = httpUrl.uri();
        Log.i(TAG, "Asset Manifest URI: " + assetSyncManifestURI);

        final Request.Builder requestBuilder =
                new Request.Builder()
                        .url(httpUrl.url());
        // execute never passes a null token, but other callers of this static method get a request
        // without the access token header.
        if (authToken != null) {
            requestBuilder.addHeader(AUTH_ID_HEADER, authToken);
        }
        return requestBuilder.build();
    }

    class GetAssetManifestResponseCallback extends HttpResponseCallback {
        public GetAssetManifestResponseCallback(RequestHandlerContext requestHandlerContext) {
            super(requestHandlerContext);
        }

        @Override
        public RequestStepResult processSuccessfulResponse(final Response response) throws Exception {
            // Rejects a missing response or body explicitly instead of failing later with a
            // NullPointerException.
            if (response == null || response.body() == null) {
                throw new IllegalArgumentException("null in response body");
            }
            // OkHttp's string() reads the whole body into memory and closes it, so the body can be
            // read only once.
            final String assets = response.body().string();

            // Set Map<String, Asset> for EASS assets.
            Map<String, Asset> eassAssets = mAssetManifestResponseParser.extractAssetMetadata(assets);
            // The database step reads this attribute and diffs it against the stored assets, so it
            // must be set before that step runs.
            getRequestHandlerContext().setAttribute(RequestContextAttributeNames.ASSET_LIST_RETRIEVED_FROM_EASS, eassAssets);
            // get the next step to be executed, reading the assets from the database
            RequestStep nextRequestStep = ((Map<String, RequestStep>) getRequestHandlerContext().
                    getObjectAttribute(RequestContextAttributeNames.ALL_REQUEST_STEPS_MAP))
                    .get("get_all_assets_from_db_step");

            // The duration is recorded only after a response is parsed; transport failures are
            // counted in onFailure instead.
            MetricUtils.recordDuration(METRIC_SOURCE, "GetAssetManifestDuration",
                                       MetricUtils.getDurationGivenStart(requestStartTime));
            return new RequestStepResult(nextRequestStep);
        }

        @Override
        public void onFailure(Request request, IOException e)
        {
            // The base handling runs first, and the failure metric is recorded after it.
            super.onFailure(request, e);
            MetricUtils.recordFailure(METRIC_SOURCE, "HttpManifestRequestFailure");
        }

        @Override
        public RequestStepResult processRequestForbidden() {
            // auth retry is optional; without a retry step the forbidden request is not retried.
            RequestStepResult result = null;
            if (mAuthRetryStep != null) {
                // An absent attribute counts as 0 retries. For example, with 2 remaining, the
                // context is set to 1 and the retry step runs next; with 0, the method logs a
                // warning and returns null.
                int remainingRetries = getRequestHandlerContext().getIntAttribute(
                        RequestContextAttributeNames.REMAINING_AUTH_RETRIES, 0);
                if (remainingRetries <= 0) {
                    Log.w(TAG, "No remaining retries. Will not retry forbidden request");
                } else {
                    Log.i(TAG, "Got request forbidden response and will attempt to retry. "
                            + "Remaining retries: " + remainingRetries);
                    getRequestHandlerContext().setAttribute(
                            RequestContextAttributeNames.REMAINING_AUTH_RETRIES,
                            remainingRetries - 1);
                    result = new RequestStepResult(mAuthRetryStep);
                }
            }
            return result;
        }
    }
}
