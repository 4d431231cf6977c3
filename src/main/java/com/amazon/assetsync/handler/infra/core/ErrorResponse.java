package com.amazon.assetsync.handler.infra.core;

import com.amazon.assetsync.AssetSyncError;

/**
 * A generic response containing an {@link AssetSyncError} and optional message.
 * This {@link Response} implementation is often used to communicate an error to the
 * response callback.
 */
public class ErrorResponse implements Response {
    /**
     * Neither argument is checked, so either field may be null.
     */
    private final AssetSyncError mError;
    private final String mMessage;

    /**
     * @param error
     *         The lib2 {@link AssetSyncError} to wrap
     * @param message
     *         An optional message describing the error
     */
    public ErrorResponse(AssetSyncError error, String message) {
        mError = error;
        mMessage = message;
    }

    /**
     * Whatever error was passed to the constructor, possibly null.
     */
    public AssetSyncError error() {
        return mError;
    }

    public String message() {
        return mMessage;
    }
}
