package com.amazon.assetsync.handler.getasset;

import amazon.speech.io.DataStream;

import android.os.RemoteException;
import android.util.Log;

import com.amazon.assetsync.AssetSyncError;
import com.amazon.assetsync.IAssetCallback;
import com.amazon.assetsync.handler.infra.core.ErrorResponse;
import com.amazon.assetsync.handler.infra.core.Response;
import com.amazon.assetsync.handler.infra.core.ResponseCallback;
import com.amazon.assetsync.log.Tag;

/**
 * Processes GetResponse response and propagates results to a {@link IAssetCallback}
 */
public class GetAssetResponseCallback implements ResponseCallback {
    /**
     * Used for logging
     */
    private static final String TAG = Tag.create(GetAssetResponseCallback.class);

    /**
     * The callback that must be invoked when the response is complete
     */
    private final IAssetCallback mCallback;

    /**
     * Constructor
     * The callback that must be invoked when the response is complete
     */
    public GetAssetResponseCallback(IAssetCallback callback) {
        // Rejects null so every later notification has a target.
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null");
        }

        mCallback = callback;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResponse(Response response) {
        // Each branch makes one call to the client callback. A null or unknown response type
        // becomes INTERNAL_ERROR.
        try {
            if (response == null) {
                onError(AssetSyncError.INTERNAL_ERROR, "null in onResponse");
            } else if (response instanceof ErrorResponse) {
                ErrorResponse er = (ErrorResponse) response;
                onError(er.error(), er.message());
            } else if (response instanceof GetAssetResponse) {
                GetAssetResponse ar = (GetAssetResponse) response;
                onAssetAvailable(ar.getDataStream());
            } else {
                onError(AssetSyncError.INTERNAL_ERROR, "onResponse: unsupported response type");
            }
        } catch (Exception e) {
            // Failures from the client callback, such as RemoteException, are logged and not
            // rethrown, so they never reach the request handler.
            Log.e(TAG, "onResponse failure", e);
        }
    }

    private void onError(AssetSyncError error, String message) throws RemoteException {
        Log.i(TAG, String.format("Error processing request: %s. %s", error, message));
        // The client receives the error's value, not the enum itself.
        mCallback.onError(error.getValue(), message);
    }

    private void onAssetAvailable(DataStream dataStream) throws RemoteException {
        Log.i(TAG, "Request processing complete");
        mCallback.onAssetAvailable(dataStream);
    }

    /**
     * Notifies the callback that the end of the asset data was reached
     * @param successful Whether the asset data was read successfully
     * @param errorMessage The error message, if any
     */
    public void onAssetEOF(boolean successful, String errorMessage) {
        try {
            // This is called separately from onResponse once reading ends. Exceptions are logged
            // and swallowed, as in onResponse.
            mCallback.onAssetEOF(successful, errorMessage);
        } catch (Exception e) {
            Log.e(TAG, "Failed to call onAssetEOF", e);
        }
    }
}
