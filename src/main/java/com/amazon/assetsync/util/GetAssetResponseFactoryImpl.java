/*
 * Makes a new GetAssetResponse per call, passing the buffer size straight to its constructor; it
 * holds no state.
 */
package com.amazon.assetsync.util;

import com.amazon.assetsync.handler.getasset.GetAssetResponse;

/**
 * Implementation of the GetAssetResponseFactory interface.
 */
public class GetAssetResponseFactoryImpl implements GetAssetResponseFactory {
    @Override
    public GetAssetResponse create(final int bufferSize) {
        return new GetAssetResponse(bufferSize);
    }
}
