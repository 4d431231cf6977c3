package com.amazon.assetsync.handler.getasset.steps;

import android.util.Log;

import com.amazon.assetsync.AssetSyncError;
import com.amazon.assetsync.config.AssetSyncConfiguration;
import com.amazon.assetsync.handler.getasset.GetAssetRequest;
import com.amazon.assetsync.handler.infra.core.ErrorResponse;
import com.amazon.assetsync.handler.infra.core.RequestHandlerContext;
import com.amazon.assetsync.handler.infra.http.HttpExecutionContext;
import com.amazon.assetsync.handler.infra.http.HttpResponseCallback;
import com.amazon.assetsync.handler.infra.multistep.BaseRequestStep;
import com.amazon.assetsync.handler.infra.multistep.RequestStep;
import com.amazon.assetsync.handler.infra.multistep.RequestStepResult;
import com.amazon.assetsync.log.Tag;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;

import java.net.URI;
import java.net.URL;

/**
 * Represents a GetAsset step that queries for asset metadata and prepares an HTTP request for subsequent
 * execution.
 */
public class GetAssetMetadataStep extends BaseRequestStep {

    /**
     * These segments are added without encoding, so they must stay URL-safe.
     */
    static String V2_SEGMENT = "v2";
    static String ASSETS_SEGMENT = "assets";
    static String AUTH_ID_HEADER = "authenticationID";
    static String ATTRIBUTES_PARAMETER = "attributes";

    /**
     * Constructs a new GetAssetMetadataStep object.
     * @param parser the parser used to extract the asset location URL from metadata
     * @param nextStep the next step to run
     */
    public GetAssetMetadataStep(final MetadataResponseParser parser,
                                final RequestStep nextStep) {
        super(nextStep);
        if (parser == null) {
            throw new IllegalArgumentException("parser must not be null");
        }
        mMetadataResponseParser = parser;
    }

    /**
     * Sets the auth retry step to handle failures when querying for asset metadata.
     * @param authRetryStep the retry step to handle authentication failures
     */
    public void setAuthRetryStep(final RequestStep authRetryStep) {
        // This may stay null, and then forbidden responses are never retried.
        mAuthRetryStep = authRetryStep;
    }

    /**
     * Returns the auth retry step that handles authentication failures.
     * @return the auth retry step
     */
    public RequestStep getAuthRetryStep() {
        return mAuthRetryStep;
    }

    @Override
    public RequestStepResult execute(final RequestHandlerContext requestHandlerContext) throws Exception {
        RequestStepResult result;

        AssetSyncConfiguration configuration = requestHandlerContext.executionContext().configuration();
        GetAssetRequest getAssetRequest = (GetAssetRequest) requestHandlerContext.request();
        String authToken = requestHandlerContext.getStringAttribute(
                RequestContextAttributeNames.AUTH_TOKEN_ATTRIBUTE_NAME);

        // AuthTokenStep sets this token. If it is missing, no metadata request is sent and the
        // step fails with INTERNAL_ERROR.
        if (authToken != null) {
            Request httpRequest = createAssetMetadataRequest(
                    configuration.host(),
                    authToken,
                    getAssetRequest.scopeId(),
                    getAssetRequest.assetName(),
                    configuration.attributesParam());

            HttpExecutionContext executionContext = (HttpExecutionContext) requestHandlerContext.executionContext();
            GetAssetMetadataResponseCallback callback = createCallback(requestHandlerContext);
            executionContext.enqueueHttpRequest(httpRequest, callback);
            result = new RequestStepResult(callback.operationCompleteFuture());
        } else {
            result = new RequestStepResult(new ErrorResponse(AssetSyncError.INTERNAL_ERROR, "Missing auth token"));
        }

        return result;
    }

    GetAssetMetadataResponseCallback createCallback(final RequestHandlerContext requestHandlerContext) {
        return new GetAssetMetadataResponseCallback(requestHandlerContext);
    }

    /**
     * Creates the HTTP request for getting asset metadata.
     * @param host the host name
     * @param authToken the authentication token
     * @param scopeId the scope ID
     * @param assetId the asset ID
     * @param attributes the asset metadata/scripts to request
     * @return the HTTP request object
     * @throws Exception if any error occurs preparing the HTTP request
     */
    static Request createAssetMetadataRequest(final String host,
                                              final String authToken,
                                              final String scopeId,
                                              final String assetId,
                                              final String attributes)
            throws Exception {
        URL hostUrl = new URL(host);

        HttpUrl.Builder httpUrlBuilder = new HttpUrl.Builder()
                .scheme(hostUrl.getProtocol())
                .host(hostUrl.getHost())
                .addEncodedPathSegment(V2_SEGMENT)
                .addEncodedPathSegment(ASSETS_SEGMENT)
                .addPathSegment(scopeId)
                .addPathSegment(assetId);

        // getPort() is -1 when the URL names no port, and then the scheme's default port applies.
        if (hostUrl.getPort() > 0) {
            httpUrlBuilder.port(hostUrl.getPort());
        }

        // A null attributes value leaves the query string empty.
        if (attributes != null) {
            httpUrlBuilder.addQueryParameter(ATTRIBUTES_PARAMETER, attributes);
        }

        HttpUrl httpUrl = httpUrlBuilder.build();
        URI uri = httpUrl.uri();
        Log.i(TAG, "Asset Metadata URI: " + uri.toString());

        Request.Builder requestBuilder = new Request.Builder().url(httpUrl.url());
        if (authToken != null) {
            requestBuilder.addHeader(AUTH_ID_HEADER, authToken);
        }

        return requestBuilder.build();
    }

    /**
     * Creates an HTTP request for downloading an asset from CloudFront.
     * @param cloudFrontUrl the CloudFront URL.
     * @return the HTTP request for the specified URL
     */
    static Request createCloudfrontRequest(final String cloudFrontUrl) {
        // An unparseable URL makes Request.Builder.url throw IllegalArgumentException.
        return new Request.Builder().url(cloudFrontUrl).build();
    }

    class GetAssetMetadataResponseCallback extends HttpResponseCallback {
        public GetAssetMetadataResponseCallback(final RequestHandlerContext requestHandlerContext) {
            super(requestHandlerContext);
        }

        @Override
        public RequestStepResult processSuccessfulResponse(
                final com.squareup.okhttp.Response response) throws Exception {

            if (response.body() == null) {
                throw new IllegalArgumentException("null in response body");
            }

            // string() reads the whole body into memory.
            String metadata = response.body().string();
            String s3Url = mMetadataResponseParser.extractS3Url(metadata);
            if ((s3Url == null) || s3Url.isEmpty()) {
                throw new IllegalArgumentException("Could not find s3Url in asset metadata");
            }

            // GetAssetBodyStep reads this request under the same attribute name.
            getRequestHandlerContext().setAttribute(
                    RequestContextAttributeNames.ASSET_SYNC_GET_ASSET_HTTPREQUEST,
                    GetAssetMetadataStep.createCloudfrontRequest(s3Url));

            return new RequestStepResult(nextStep());
        }

        /**
         * This is called when we get an authentication error during metadata retrieval.
         * We switch to the auth retry step, if defined and retries remain.
         * @return the RequestStepResult with the auth retry step, or null if no retry is made
         */
        @Override
        public RequestStepResult processRequestForbidden() {
            // null means no retry is made.
            RequestStepResult result = null;
            if (mAuthRetryStep != null) {
                // A missing count is read as 0, so retries happen only if REMAINING_AUTH_RETRIES
                // was set earlier. Each retry decrements it first; for example, 2 allows two more
                // attempts through mAuthRetryStep.
                int retries = getRequestHandlerContext().getIntAttribute(
                        RequestContextAttributeNames.REMAINING_AUTH_RETRIES, 0);
                if (retries > 0) {
                    Log.i(TAG, "Got request forbidden response and will attempt to retry. Remaining retries: "
                            + retries);
                    getRequestHandlerContext().setAttribute(
                            RequestContextAttributeNames.REMAINING_AUTH_RETRIES, (retries - 1));
                    result = new RequestStepResult(mAuthRetryStep);
                } else {
                    Log.w(TAG, "No remaining retries. Will not retry forbidden request");
                }
            }

            return result;
        }
    }

    private static final String TAG = Tag.create(GetAssetMetadataStep.class);
    private RequestStep mAuthRetryStep;
    private final MetadataResponseParser mMetadataResponseParser;
}
