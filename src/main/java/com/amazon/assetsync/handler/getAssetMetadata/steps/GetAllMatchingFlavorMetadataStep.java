/*
 * Sends an authenticated GET for the list of all matching flavors of one asset and version,
 * without blocking. It returns a result that wraps the callback's completion future. The auth
 * token must already be in the request context from an earlier step; without it no request is sent
 * and an internal error is returned. On success, the callback stores the raw body under
 * METADATA_TO_BE_WRITTEN and moves on to the next step. A forbidden response uses the
 * REMAINING_AUTH_RETRIES counter in the context to route control back to the auth retry step. That
 * step is injected after construction, because the auth step is itself built with this step as its
 * successor.
 */
package com.amazon.assetsync.handler.getAssetMetadata.steps;

import android.util.Log;

import com.amazon.assetsync.AssetSyncError;
import com.amazon.assetsync.arcus.ArcusUtil;
import com.amazon.assetsync.config.AssetSyncConfiguration;
import com.amazon.assetsync.handler.getAssetMetadata.GetAssetMetadataRequest;
import com.amazon.assetsync.handler.getasset.steps.RequestContextAttributeNames;
import com.amazon.assetsync.handler.infra.core.ErrorResponse;
import com.amazon.assetsync.handler.infra.core.RequestHandlerContext;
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
import java.net.URLEncoder;

/**
 * The RequestStep implementation used to request asset metadata for all matching flavors.
 * The HTTP request is enqueued asynchronously; the callback then stores the response
 * and continues with the next step.
 */
public class GetAllMatchingFlavorMetadataStep extends BaseRequestStep
{
    /**
     * The tag used to identify logs involving this class
     */
    private final static String TAG = Tag.create(GetAllMatchingFlavorMetadataStep.class);
    /**
     * The value to use for the metric source when reporting metrics for this class
     */
    private final static String METRIC_SOURCE = GetAllMatchingFlavorMetadataStep.class.getSimpleName();

    private static String ASSETS_SEGMENT = "assets";

    private static String LIST_SEGMENT = "list";

    private static String VERSION_ID = "versionID";

    private static String ALL_MATCHING_FLAVORS = "allMatchingFlavors";

    private static String AUTH_ID_HEADER = "x-amz-access-token";
    private static String ATTRIBUTES_PARAMETER = "attributes";

    /**
     * When this stays null, forbidden responses are never retried.
     */
    private RequestStep mAuthRetryStep;

    public GetAllMatchingFlavorMetadataStep(BaseRequestStep nextStep) {
        super(nextStep);
    }

    /**
     * Must be called before execute for retries to happen; the handler calls it right after
     * building the auth step.
     */
    public void setAuthRetryStep(final RequestStep authRetryStep) {
        mAuthRetryStep = authRetryStep;
    }

    /**
     * This method will initiate a HTTP get metadata request to get the details of the assets.
     */
    @Override
    public RequestStepResult execute(final RequestHandlerContext requestHandlerContext) throws Exception {

        Log.i(TAG, "inside execute for GetAllMatchingFlavorMetadataStep");
        final AssetSyncConfiguration configuration = requestHandlerContext.executionContext().configuration();
        GetAssetMetadataRequest getAssetRequest = (GetAssetMetadataRequest) requestHandlerContext.request();

        // Read from the context, where a preceding step is expected to have stored it.
        final String authToken = requestHandlerContext.getStringAttribute(RequestContextAttributeNames.AUTH_TOKEN_ATTRIBUTE_NAME);

        final RequestStepResult result;
        if (authToken == null) {
            MetricUtils.recordCountIncrementByOne(METRIC_SOURCE, "AuthTokenUnavailable");
            // The step finishes at once with an error response and no HTTP call is made.
            result = new RequestStepResult(new ErrorResponse(AssetSyncError.INTERNAL_ERROR, "Missing auth token"));
        } else {
            Request httpRequest = createAssetMetadataRequest(configuration.host(),
                    authToken, getAssetRequest.scopeId(), getAssetRequest.assetName(),
                    getAssetRequest.attributes(), getAssetRequest.assetVersion(), true);

            HttpExecutionContext httpExecutionContext = (HttpExecutionContext) requestHandlerContext.executionContext();
            GetAssetMetadataResponseCallback responseCallback = createCallback(requestHandlerContext);
            MetricUtils.recordCountIncrementByOne(METRIC_SOURCE, "ExtAssetSyncRequestCount");
            // Set before enqueueing so that the duration recorded on success covers the whole
            // network round trip.
            responseCallback.requestStartTime = System.nanoTime();
            httpExecutionContext.enqueueHttpRequest(httpRequest, responseCallback);

            // Returns without waiting; the pipeline continues only when the callback completes
            // this future.
            result = new RequestStepResult(responseCallback.operationCompleteFuture());
        }
        return result;
    }

    /**
     * A fresh callback is built per execution, so each request has its own start time and context.
     */
    GetAssetMetadataResponseCallback createCallback(final RequestHandlerContext requestHandlerContext) {
        return new GetAssetMetadataResponseCallback(requestHandlerContext);
    }

    /**
     * Only the protocol, host and port are taken from the host URL; any path it carries is
     * dropped. scopeId and assetId are added with addPathSegment, which percent-encodes them.
     * assetVersion and the flag are added as already encoded, so they appear exactly as passed.
     */
    static Request createAssetMetadataRequest( final String host,
                                               final String authToken,
                                               final String scopeId,
                                               final String assetId,
                                               final String attributes,
                                               final String assetVersion,
                                               final boolean isAllMatching) throws Exception {

        URL hostUrl = new URL(host);
        final String version = ArcusUtil.getVersionSegment();

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(hostUrl.getProtocol())
                .host(hostUrl.getHost())
                .addEncodedPathSegment("eass")
                .addEncodedPathSegment(version)
                .addEncodedPathSegment(ASSETS_SEGMENT)
                .addPathSegment(scopeId)
                .addPathSegment(assetId)
                .addPathSegment(LIST_SEGMENT)
                .addEncodedQueryParameter(VERSION_ID, assetVersion)
                .addEncodedQueryParameter(ALL_MATCHING_FLAVORS, Boolean.toString(isAllMatching));

        if (hostUrl.getPort() > 0) {
            urlBuilder.port(hostUrl.getPort());
        }

        // Attributes are form-encoded first and then added as already encoded, so they are not
        // encoded a second time; for example "a b,c" becomes "a+b%2Cc".
        if (attributes != null) {
            String encodedAttributes = URLEncoder.encode(attributes, "UTF-8");
            urlBuilder.addEncodedQueryParameter(ATTRIBUTES_PARAMETER, encodedAttributes);
        }

        HttpUrl url = urlBuilder.build();
        // The URI is built only for the log line below.
        URI uri = url.uri();

        Log.i(TAG, "Asset Metadata URI: " + uri);

        Request.Builder requestBuilder = new Request.Builder().url(url.url());

        // The auth header is only added when a token is available
        if (authToken != null) {
            requestBuilder.addHeader(AUTH_ID_HEADER, authToken);
        }

        return requestBuilder.build();
    }

    /**
     * Handler for the asset metadata response. On success the response body is stored in the
     * request handler context and processing continues with the next step; a forbidden response
     * may trigger a retry through the auth step.
     */
    class GetAssetMetadataResponseCallback extends HttpResponseCallback {
        /**
         * nanoTime value written by execute just before the request is enqueued.
         */
        private long requestStartTime;

        /**
         * Constructor
         */
        public GetAssetMetadataResponseCallback(final RequestHandlerContext requestHandlerContext) {
            super(requestHandlerContext);
        }

        /**
         * This handler is invoked when we get a successful response back for the metadata request.
         */
        @Override
        public RequestStepResult processSuccessfulResponse(final Response response) throws Exception {

            // A null body is reported by throwing rather than by storing an empty value.
            if (response.body() == null) {
                throw new IllegalArgumentException("null in response body");
            } else {
                // string() reads the whole body into memory at once.
                String metadataJsonStr = response.body().string();

                Log.i(TAG, "response from GetAssetMetadata API " + metadataJsonStr);

                // WriteAssetMetadataToStreamStep reads this attribute; an empty body is written
                // there as "{}".
                getRequestHandlerContext().setAttribute(RequestContextAttributeNames.METADATA_TO_BE_WRITTEN, metadataJsonStr);
                MetricUtils.recordDuration(METRIC_SOURCE, "GetAssetMetadataDuration", MetricUtils.getDurationGivenStart(requestStartTime));
                return new RequestStepResult(nextStep());
            }
        }

        @Override
        public void onFailure(Request request, IOException e) {
            // The base failure handling runs first, then the failure metric is recorded.
            super.onFailure(request, e);
            MetricUtils.recordFailure(METRIC_SOURCE, "HttpMetaDataRequestFailure");
        }

        @Override
        public RequestStepResult processRequestForbidden() {

            // Stays null when no retry step is set or no retries are left.
            RequestStepResult result = null;

            // If we have an auth retry step, then try retrying the whole thing.
            if (mAuthRetryStep != null) {

                // Defaults to 0 if the attribute was never set, which disables retrying. With
                // maxAuthRetries = 2, the first two forbidden responses are retried and the third
                // is not.
                int remainingRetries = getRequestHandlerContext().getIntAttribute(RequestContextAttributeNames.REMAINING_AUTH_RETRIES, 0);

                if (remainingRetries <= 0) {
                    Log.w(TAG, "No remaining retries. Will not retry forbidden request");
                } else {
                    Log.i(TAG, "Got request forbidden response and will attempt to retry. Remaining retries: " + remainingRetries);
                    // The decrement is stored in the shared context before rerunning the auth
                    // step, so the count survives across the retry loop.
                    getRequestHandlerContext().setAttribute(RequestContextAttributeNames.REMAINING_AUTH_RETRIES, remainingRetries - 1);
                    result = new RequestStepResult(mAuthRetryStep);
                }
            }

            return result;
        }

    }
}
