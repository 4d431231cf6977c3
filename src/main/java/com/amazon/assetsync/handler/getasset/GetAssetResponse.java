package com.amazon.assetsync.handler.getasset;

import amazon.speech.io.DataStream;

import com.amazon.assetsync.handler.infra.core.Response;

/**
 * The internal class which returns a handle to the DataStream being downloaded
 */
public class GetAssetResponse implements Response {
    /**
     * The DataStream
     */
    private final DataStream mDataStream;

    /**
     * Constructor
     * @param bufferSize The buffer size used by the data stream
     */
    public GetAssetResponse(int bufferSize) {
        // Zero or negative sizes are rejected before any stream is created.
        if (bufferSize <= 0) {
            throw new IllegalArgumentException("bufferSize must be positive. Requested buffer size: " + bufferSize);
        }
        // Each response owns a new stream of the given size.
        mDataStream = DataStream.create(bufferSize);

    }

    /**
     * Gets the data stream
     * @return The data stream
     */
    public DataStream getDataStream() {
        return mDataStream;
    }
}
