/*
 * Turns a JSON asset manifest into a map of Asset records, one per flavor that has a download URL.
 * Each entry is keyed by the scoped asset name plus the flavor version. Each value combines the
 * parent asset's name, scope and media type with the flavor's version and s3Url, stored as a
 * normal asset. Empty or null input gives an empty map. Any parsing failure is logged, counted as
 * a metric and rethrown, so callers get either the complete map or an exception.
 */
package com.amazon.assetsync.handler.getAssetManifest.steps.responseparser.impl;

import android.util.Log;

import com.amazon.assetsync.handler.getAssetManifest.steps.responseparser.AssetManifestResponseParser;
import com.amazon.assetsync.handler.infra.db.StorageType;
import com.amazon.assetsync.handler.infra.db.entity.Asset;
import com.amazon.assetsync.log.Tag;
import com.amazon.assetsync.metrics.MetricUtils;
import com.amazon.assetsync.util.Constants;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/** Implementation to extract asset metadata from the json encoded asset manifest response */
public class AssetManifestResponseParserImpl implements AssetManifestResponseParser
{
    private final static String TAG = Tag.create(AssetManifestResponseParserImpl.class);

    /** source to be used in metrics API*/
    private final static String METRIC_SOURCE = AssetManifestResponseParserImpl.class.getSimpleName();

    /**
     * Used to extract asset attributes metadata from response json
     * @param assetManifestJson json encoded asset manifest
     * @return mapping of (scoped asset name,version) to Asset; empty if the json is empty
     */
    @Override
    public Map<String, Asset> extractAssetMetadata(String assetManifestJson) {
        Map<String, Asset> assetMetadataMap;

        // StringUtils.isEmpty is true for both null and "", so neither reaches the JSON parser.
        if (StringUtils.isEmpty(assetManifestJson)) {
            assetMetadataMap = new HashMap<>();
        } else {
            try {
                assetMetadataMap = new HashMap<>();
                JSONObject obj = new JSONObject(assetManifestJson);
                // A missing "assetList" key throws, and so does a value that is not an array
                // (through the cast); both land in the catch below.
                JSONArray jsonAssetList = (JSONArray) obj.get("assetList");
                for (int i = 0; i < jsonAssetList.length(); i++) {
                    JSONObject jsonAsset = jsonAssetList.getJSONObject(i);
                    String scopeId = jsonAsset.getString("scopeID");
                    String assetName = jsonAsset.getString("name");
                    // The scoped name is computed once per asset and shared by all of its flavors'
                    // keys.
                    String assetNameWithScopeId = Constants.getScopedAssetName(scopeId, assetName);
                    String mediaType = jsonAsset.getString("mediaType");

                    JSONArray flavorList = jsonAsset.getJSONArray("flavors");
                    for (int j = 0; j < flavorList.length(); j++) {
                        JSONObject flavor = flavorList.getJSONObject(j);
                        String s3Url = flavor.getString("s3Url");
                        // Flavors with an empty s3Url are skipped, so an asset whose flavors all
                        // lack a URL adds nothing to the map.
                        if (!StringUtils.isEmpty(s3Url)) {
                            String flavourVersion = flavor.getString("version");
                            Asset asset = new Asset(assetName, scopeId, flavourVersion, mediaType, s3Url, StorageType.NORMAL_ASSET.getAssetVal());
                            // Two flavors with the same scoped name and version map to the same
                            // key, so the later one overwrites the earlier.
                            assetMetadataMap.put(Constants.getSyncJobDataMapKey(assetNameWithScopeId, flavourVersion), asset);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Unable to extract manifest data from json" + e);
                MetricUtils.recordFailure(METRIC_SOURCE, "MetaDataParseError");
                // The partly filled map is dropped; the original exception is kept as the cause.
                throw new IllegalArgumentException("Unable to extract manifest data from json", e);
            }
        }
        return assetMetadataMap;
    }
}
