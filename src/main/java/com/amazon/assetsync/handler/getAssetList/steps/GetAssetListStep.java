/*
 * A request step that lists the assets of a scope over HTTP. execute reads the auth token that an
 * earlier step left in the request context. It builds a GET URL of the form
 * /eass/<version>/assets/<scopeID> with optional attributes, enqueues it, and returns a result
 * wrapping the callback's completion future. On success the callback stores the body JSON in the
 * context under METADATA_TO_BE_WRITTEN and hands control to the next step. A missing token ends
 * the step with an INTERNAL_ERROR response, and no HTTP call is made.
 */
package com.amazon.assetsync.handler.getAssetList.steps;

import android.util.Log;

import com.amazon.assetsync.AssetSyncError;
import com.amazon.assetsync.arcus.ArcusUtil;
import com.amazon.assetsync.config.AssetSyncConfiguration;
import com.amazon.assetsync.handler.getAssetList.GetAssetListRequest;
import com.amazon.assetsync.handler.getasset.steps.RequestContextAttributeNames;
import com.amazon.assetsync.handler.infra.core.ErrorResponse;
import com.amazon.assetsync.handler.infra.core.RequestHandlerContext;
import com.amazon.assetsync.handler.infra.http.HttpExecutionContext;
import com.amazon.assetsync.handler.infra.http.HttpResponseCallback;
import com.amazon.assetsync.handler.infra.multistep.BaseRequestStep;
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

public class GetAssetListStep extends BaseRequestStep {

    private static final String TAG = Tag.create(GetAssetListStep.class);
    private static final String METRIC_SOURCE = GetAssetListStep.class.getSimpleName();

    public GetAssetListStep(BaseRequestStep nextStep) {
        super(nextStep);
    }

    @Override
    public RequestStepResult execute(final RequestHandlerContext handlerContext) throws Exception {
        Log.i(TAG, "inside execute for GetAssetListStep");
        final AssetSyncConfiguration configuration = handlerContext.executionContext().configuration();
        // Assumes the handler was given a GetAssetListRequest; any other Request type fails here
        // with ClassCastException.
        final GetAssetListRequest getAssetListRequest = (GetAssetListRequest)handlerContext.request();

        // auth token stored in the context by the auth step
        String authToken = handlerContext.getStringAttribute(RequestContextAttributeNames.AUTH_TOKEN_ATTRIBUTE_NAME);
        RequestStepResult requestStepResult;
        // A null token yields an error result immediately, so the HTTP path below runs only with a
        // non-null token.
        if(authToken == null){
            MetricUtils.recordCountIncrementByOne(METRIC_SOURCE, "AuthTokenUnavailable");
            requestStepResult = new RequestStepResult(
                    new ErrorResponse(AssetSyncError.INTERNAL_ERROR, "Missing auth token"));
        }
        else {
            // Construct the http request
            final Request request = createAssetListRequest(configuration.host(), authToken, getAssetListRequest.getScopeId(), getAssetListRequest.getAttributes());

            // Enqueue and execute HTTP request, passing in the callback object
            final HttpExecutionContext httpExecutionContext = (HttpExecutionContext) handlerContext.executionContext();
            final GetAssetListResponseCallback callback = createCallback(handlerContext);
            MetricUtils.recordCountIncrementByOne(METRIC_SOURCE, "ExtAssetSyncRequestCount");
            // Set before enqueueing, so the duration the callback computes from it covers the
            // whole round trip.
            callback.requestStartTime = System.nanoTime();
            httpExecutionContext.enqueueHttpRequest(request, callback);
            // The step's result is the callback's future, so the chain advances when the HTTP
            // callback finishes, not when execute returns.
            requestStepResult = new RequestStepResult(callback.operationCompleteFuture());
        }

        return requestStepResult;
    }

    private GetAssetListResponseCallback createCallback(final RequestHandlerContext requestHandlerContext) {
        return new GetAssetListResponseCallback(requestHandlerContext);
    }


    /**
     * Creates the Http request that lists the assets of a scope.
     *
     * @param host
     * @param authToken
     * @return
     * @throws Exception
     */
    private Request createAssetListRequest(String host, String authToken, String scopeID, String attributes)
            throws Exception {

        // Only the protocol, host and port of the configured host are used; any path in it is
        // dropped.
        URL hostUrl = new URL(host);
        final String version = ArcusUtil.getVersionSegment();


        // The fixed segments are added as already encoded, while scopeID goes through
        // addPathSegment, which percent-encodes it.
        HttpUrl.Builder httpUrlBuilder = new HttpUrl.Builder()
                .scheme(hostUrl.getProtocol())
                .host(hostUrl.getHost())
                .addEncodedPathSegment("eass")
                .addEncodedPathSegment(version)
                .addEncodedPathSegment(ASSETS_SEGMENT)
                .addPathSegment(scopeID);

        // URL.getPort returns -1 when the host string has no explicit port, so the scheme's
        // default port is kept in that case.
        if (hostUrl.getPort() > 0) {
            httpUrlBuilder.port(hostUrl.getPort());
        }

        // The value is encoded once with URLEncoder and then passed to the encoded variant, so the
        // builder keeps these escapes; for example, a b,c becomes a+b%2Cc.
        if(attributes!= null){
            String encodedAttributes = URLEncoder.encode(attributes, "UTF-8");
            httpUrlBuilder.addEncodedQueryParameter(ATTRIBUTES_PARAMETER, encodedAttributes);
        }
        
        HttpUrl httpUrl = httpUrlBuilder.build();
        URI uri = httpUrl.uri();
        Log.i(TAG, "Asset List URI: " + uri);

        final Request.Builder requestBuilder = new Request.Builder().url(httpUrl.url());

        // execute only calls this with a non-null token, so the header is always present on
        // requests built there.
        if(authToken != null){
            requestBuilder.addHeader(AUTH_ID_HEADER, authToken);
        }

        return requestBuilder.build();
    }

    //inner callback class
    private class GetAssetListResponseCallback extends HttpResponseCallback {
        /**
         * Written by execute just before enqueueing; read only on success to compute the duration
         * metric.
         */
        private long requestStartTime;

        GetAssetListResponseCallback(final RequestHandlerContext requestHandlerContext) {
            super(requestHandlerContext);
        }

        @Override
        public void onFailure(final Request request, final IOException e) {
            // Delegates the failure handling to HttpResponseCallback first, then counts the
            // failure under HttpMetaDataRequestFailure.
            super.onFailure(request, e);
            MetricUtils.recordFailure(METRIC_SOURCE, "HttpMetaDataRequestFailure");
        }

        @Override
        public RequestStepResult processSuccessfulResponse(Response response) throws Exception {
            // A missing body is raised as an exception from this method rather than passed on as
            // empty metadata.
            if (response.body() == null) {
                throw new IllegalArgumentException("null in response body");
            }
            // string() reads the whole body into memory before it is logged and stored.
            String responseJson = response.body().string();
            Log.i(TAG, "response from GetAssetList API " + responseJson);
            // The following write step finds the JSON in the context under this attribute name.
            getRequestHandlerContext().setAttribute(RequestContextAttributeNames.METADATA_TO_BE_WRITTEN, responseJson);
            // Recorded only on success, as the nanoTime difference from requestStartTime.
            MetricUtils.recordDuration(METRIC_SOURCE, "GetAssetListDuration", MetricUtils.getDurationGivenStart(requestStartTime));
            // Returning the next step, instead of a final response, continues the chain.
            return new RequestStepResult(nextStep());
        }
    }

    static String ASSETS_SEGMENT = "assets";
    static String AUTH_ID_HEADER = "x-amz-access-token";
    static String ATTRIBUTES_PARAMETER = "attributes";

}
