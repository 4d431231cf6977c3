/*
 * Holds the string keys under which request steps share state through the request handler context,
 * so a step that writes an attribute and the step that reads it use the same key. The private
 * constructor leaves the class as a holder for these static fields.
 */
package com.amazon.assetsync.handler.getasset.steps;

/**
 * Provides symbolic names for request context attributes to avoid using literal strings or hardcoded
 * values.
 */
public class RequestContextAttributeNames {
    private RequestContextAttributeNames() {
    }

    public static String AUTH_TOKEN_ATTRIBUTE_NAME = "auth_token";
    /**
     * Written by GetAssetMetadataStep and read by GetAssetBodyStep; when it is absent, the body
     * step fails with INTERNAL_ERROR.
     */
    public static String ASSET_SYNC_GET_ASSET_HTTPREQUEST = "get_asset_request";
    public static String REMAINING_AUTH_RETRIES = "remaining_auth_retries";
    /**
     * This key and the next are set to null by whichever of the read task or the timeout finishes
     * first.
     */
    public static String DATAREAD_TASK_FUTURE = "dataread_task_future";
    public static String DATAREAD_TIMEOUT_FUTURE = "dataread_timeout_future";
    public static String METADATA_TO_BE_WRITTEN = "metadata_to_be_written";
    public static String ALL_REQUEST_STEPS_MAP = "all_request_steps_map";
    public static String ASSET_LIST_RETRIEVED_FROM_EASS = "asset_list_retrieved_from_eass";
    public static String ASSET_MAP_TO_BE_PERSISTED = "asset_map_to_be_persisted";
    public static String ASSET_MAP_TO_BE_DELETED = "asset_map_to_be_deleted";
    public static String ASSET_LIST_TO_BE_PERSISTED = "asset_list_to_be_persisted";
    public static String ASSET_PERSISTED = "asset_persisted";
    public static String ASSET_TO_BE_PERSISTED = "asset_to_be_persisted";
    public static String ASSET_DOWNLOAD_PATH = "asset_download_path";
}
