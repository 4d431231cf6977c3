package com.amazon.assetsync.handler.getasset.steps;

/**
 * Interface for operations that extract data from asset metadata.
 */
public interface MetadataResponseParser {
    /**
     * Extracts the S3 URL for the asset from its metadata.
     *
     * @param metadataDocument the metadata document for the asset
     * @return the S3 URL from the metadata
     */
    String extractS3Url(final String metadataDocument);
}
