package com.amazon.assetsync.handler.getAssetManifest.steps.responseparser;

import com.amazon.assetsync.handler.infra.db.entity.Asset;

import java.util.Map;

/**
 * Interface which vends Asset metadata from return type of AssetManifest API
 */
public interface AssetManifestResponseParser
{
    /**
     * Extract individual asset metadata from json type asset manifest metadata
     * @param assetManifestJson String encoded json response for asset manifest call
     * @return mapping of (scoped asset name,version) to Asset object containing metadata information
     */
    Map<String, Asset> extractAssetMetadata(String assetManifestJson);
}
