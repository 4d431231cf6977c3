/*
 * Parses asset metadata JSON and returns the s3Url of the first entry in asset.flavors. A null or
 * empty input throws directly, and any other failure is wrapped in IllegalArgumentException.
 */
package com.amazon.assetsync.handler.getasset.steps;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Default implementation of the MetadataResponseParser.
 */
public class MetadataResponseParserImpl implements MetadataResponseParser {
    @Override
    public String extractS3Url(final String response) {
        if ((response == null) || response.isEmpty()) {
            throw new IllegalArgumentException("Asset metadata cannot be empty");
        }

        try {
            JSONObject responseJson = new JSONObject(response);
            JSONObject assetJson = (JSONObject) responseJson.get("asset");
            JSONArray flavorsJson = assetJson.getJSONArray("flavors");

            if (flavorsJson.length() == 0) {
                throw new RuntimeException("GetAssetMetadataStep: empty list of flavors");
            }

            // Only the first flavor is used: for flavors [{s3Url: u1}, {s3Url: u2}] the result is
            // u1.
            JSONObject flavor = (JSONObject) flavorsJson.get(0);

            return flavor.getString("s3Url");
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to extract s3Url", e);
        }
    }
}
