/*
 * Implements AssetRegistry on top of the Room AssetDao and adds remove, purge, query and
 * bulk-insert operations. Each method makes one DAO call inside a try block and rethrows any
 * exception as an AssetDAOException that keeps only the original message. Callers therefore handle
 * one checked exception type for every database failure.
 */
package com.amazon.assetsync.handler.infra.db;

import android.util.Log;

import com.amazon.assetsync.handler.infra.db.entity.Asset;
import com.amazon.assetsync.log.Tag;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 *  An implementation of AssetRegistry
 */
public class AssetRegistryImpl implements AssetRegistry {
    private static final String TAG = Tag.create(AssetRegistryImpl.class);
    private final AssetSyncDatabase mDatabase;

    public AssetRegistryImpl(AssetSyncDatabase database)
    {
        mDatabase = database;
    }

    @Override
    public void createOrUpdateAsset(Asset asset) throws AssetDAOException
    {
        try
        {
            // A return of -1 is treated as an insert that did not happen, and the same asset is
            // then passed to updateAsset; any other returned id means the insert succeeded and no
            // update runs.
            long assetId = mDatabase.assetDao().createAsset(asset);
            if (assetId == -1)
            {
                mDatabase.assetDao().updateAsset(asset);
            }
        }
        catch (Exception e)
        {
            // Only the message is carried over, so a failure that has a null message becomes an
            // AssetDAOException with a null message.
            throw new AssetDAOException(e.getMessage());
        }
    }

    public void removeAsset(Asset asset) throws AssetDAOException
    {
        try
        {
            mDatabase.assetDao().deleteAsset(asset);
        }
        catch (Exception e)
        {
            throw new AssetDAOException(e.getMessage());
        }
    }

    public void purgeAssets(List<Asset> assetsToBeDeleted) throws AssetDAOException
    {
        try
        {
            mDatabase.assetDao().purgeAssets(assetsToBeDeleted);
        }
        catch (Exception e)
        {
            throw new AssetDAOException(e.getMessage());
        }
    }

    public List<Asset> getAssetList(String assetName, String scopeId, String attributes) throws AssetDAOException
    {
        List<Asset> assets;
        try
        {
            // If asset name and scope Id are empty return all assets in DB
            // else return all asset flavours for given asset name and scope id
            if (StringUtils.isEmpty(assetName) && StringUtils.isEmpty(scopeId))
            {
                Log.d(TAG, "Get all assets from SQL DB ");
                assets = mDatabase.assetDao().getAllAssets();
            }
            else
            {
                Log.d(TAG, "Get all asset flavors from SQL DB ");
                assets = mDatabase.assetDao().getAssetList(assetName, scopeId, attributes);
            }
        }
        catch (Exception e)
        {
            throw new AssetDAOException(e.getMessage());
        }

        return assets;
    }

    public void bulkInsertAssets(List<Asset> assetList) throws AssetDAOException
    {
        try
        {
            mDatabase.assetDao().bulkInsertAssets(assetList);
        }
        catch (Exception e)
        {
            throw new AssetDAOException(e.getMessage());
        }
    }
}
