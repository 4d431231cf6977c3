package com.amazon.assetsync.auth;

import com.amazon.assetsync.AssetSyncError;

/**
 * A Callback interface for {@link AuthTokenProvider} to request an auth token, and for the sync
 * steps' database and file work to report their result
 */
public interface Callback {
    void onSuccess(Object result);
    /**
     * Failure carries an AssetSync error code plus a readable message.
     */
    void onError(AssetSyncError error, String message);
}
