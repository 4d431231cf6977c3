package com.amazon.assetsync.auth;

import android.os.Bundle;

import com.amazon.assetsync.AssetSyncError;

/**
 * A class for converting an auth device API callback into an AssetSync auth {@link Callback}
  */
public class MapAuthDeviceApiCallback implements com.amazon.identity.auth.device.api.Callback {
    private final Callback mCallback;

    /**
     * Rejects null so both bundle handlers can always forward to mCallback.
     */
    public MapAuthDeviceApiCallback(Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback must not ber null");
        }
        mCallback = callback;
    }

    @Override
    public void onSuccess(Bundle bundle) {
        // A missing bundle, a missing token or any other exception here is reported through
        // onError as INTERNAL_ERROR instead of being thrown.
        try {
            if (bundle == null) {
                throw new RuntimeException("bundle is null");
            }
            // Extract the token from the bundle
            String token = bundle.getString("value_key");
            if (token == null) {
                throw new RuntimeException("token is null");
            }
            mCallback.onSuccess(token);
        } catch (Exception e) {
            mCallback.onError(AssetSyncError.INTERNAL_ERROR, "Auth token bundle processing failure: " + e.getMessage());
        }
    }

    @Override
    public void onError(Bundle bundle) {
        // The error bundle is not used; a generic error is reported instead
        mCallback.onError(AssetSyncError.INTERNAL_ERROR, "Unable to get auth token");
    }
}
