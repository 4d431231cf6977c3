package com.amazon.assetsync.util;

import com.amazon.assetsync.handler.getasset.GetAssetResponse;

/**
 * Factory interface for creating GetAssetResponse objects.
 */
public interface GetAssetResponseFactory {
    /**
     * Creates a new GetAssetResponse object with the specified buffer size.
     *
     * @param bufferSize the size of the data buffer in the data stream backing the response
     * @return a new GetAssetResponse object
     */
    GetAssetResponse create(final int bufferSize);
}
