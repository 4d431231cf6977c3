package com.amazon.assetsync;

import amazon.speech.io.DataStream;

/**
 * Receives the outcome of a request: the stream of the asset's bytes, then the end of the data,
 * or an error (the value of an AssetSyncError).
 */
interface IAssetCallback {
    void onAssetAvailable(in DataStream dataStream);
    void onError(int error, String message);
    void onAssetEOF(boolean successful, String errorMessage);
}
