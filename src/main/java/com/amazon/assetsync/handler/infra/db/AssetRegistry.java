package com.amazon.assetsync.handler.infra.db;

import com.amazon.assetsync.handler.infra.db.entity.Asset;

/**
 * Public interface for interacting with Asset Sync registry
 */
public interface AssetRegistry {

    /**
     * Create a new Asset entity in the registry or update the data for the existing asset
     * @param asset to be inserted to the registry
     * @throws AssetDAOException
     */
    void createOrUpdateAsset(Asset asset) throws AssetDAOException;

}
