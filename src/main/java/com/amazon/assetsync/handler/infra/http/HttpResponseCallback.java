package com.amazon.assetsync.handler.infra.http;

import android.util.Log;

import com.amazon.assetsync.AssetSyncError;
import com.amazon.assetsync.handler.infra.core.RequestHandlerContext;
import com.amazon.assetsync.handler.infra.multistep.RequestStepResult;
import com.amazon.assetsync.handler.infra.multistep.StepOperationCallback;
import com.amazon.assetsync.log.Tag;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.Util;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Base OKHTTP callback which processes error codes / exceptions
 */
public abstract class HttpResponseCallback extends StepOperationCallback implements Callback {
    private static final String TAG = Tag.create(HttpResponseCallback.class);

    public HttpResponseCallback(RequestHandlerContext requestHandlerContext) {
        super(requestHandlerContext);
    }

    @Override
    public void onFailure(Request request, IOException e) {
        // Any I/O failure, such as a refused connection or a timeout, becomes INTERNAL_ERROR
        // carrying the exception message.
        this.setError(AssetSyncError.INTERNAL_ERROR, e.getMessage());
    }

    /**
     * In case of non-success status code, onFailure() is not called, so
     * we handle it here, even though mostly we want to process the individual codes
     * in the defined response handlers.
     * @param response the okhttp response to handle.
     */
    @Override
    public void onResponse(Response response) {
        if(response == null) {
            Log.e(TAG, "Got null response in onResponse() callback!");
            setError(AssetSyncError.INTERNAL_ERROR, "null response received");
        } else {
            Log.i(TAG, String.format("HTTP Response code: %d for %s", response.code(), this.getRequestHandlerContext()));
            // OkHttp counts codes 200 to 299 as successful.
            if(response.isSuccessful()) {
                try {
                    this.setResult(processSuccessfulResponse(response));
                } catch (Exception e) {
                    setError(AssetSyncError.INTERNAL_ERROR, "processSuccessfulResponse failure: " + e.getMessage());
                }
            } else {
                // The body is not read, so it is closed here and the connection goes back to the
                // pool.
                Util.closeQuietly(response.body());
                switch (response.code()) {
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        RequestStepResult res = this.processRequestForbidden();
                        // A null result falls through to the INTERNAL_ERROR below, the same as any
                        // unhandled code.
                        if(res != null) {
                            this.setResult(res);
                            return;
                        }
                        break;
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        // 404 is the only status mapped to NOT_FOUND. Every other non-success
                        // code, for example 500, ends as INTERNAL_ERROR.
                        setError(AssetSyncError.NOT_FOUND, "Error " + response);
                        return;
                    default:
                        break;
                }
                setError(AssetSyncError.INTERNAL_ERROR, "Error " + response);
            }
        }
    }

    /**
     * To be overridden by subclasses to handle forbidden responses.
     * @return the step result to use, or null to report an internal error
     */
    public RequestStepResult processRequestForbidden() {
        return null;
    }

    public abstract RequestStepResult processSuccessfulResponse(Response successfulResponse) throws Exception;
}
