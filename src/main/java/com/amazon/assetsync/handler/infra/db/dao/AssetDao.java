/*
 * Declares the Asset table operations: single and bulk inserts, single and list deletes, a
 * full-row update, and reads that are either filtered by name, scope and attributes or unfiltered.
 */
package com.amazon.assetsync.handler.infra.db.dao;

import com.amazon.assetsync.handler.infra.db.entity.Asset;

import java.util.List;

public interface AssetDao {

    long createAsset(Asset asset);

    void bulkInsertAssets(List<Asset> assetsList);

    void deleteAsset(Asset assets);

    void updateAsset(Asset assets);

    void purgeAssets(List<Asset> assets);

    List<Asset> getAssetList(String assetName, String scopeId, String attributes);

    List<Asset> getAllAssets();
}
