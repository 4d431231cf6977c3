package com.amazon.assetsync.handler.getAssetManifest;

import com.amazon.assetsync.handler.infra.core.Response;

/**
 * Response for a successful asset manifest request.
 */
public class GetAssetManifestSuccessfulResponse implements Response {

}
