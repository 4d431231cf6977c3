package com.amazon.assetsync;

/**
 * Where an asset may be taken from: the device alone, or the device and then the cloud when it
 * is missing there.
 */
public enum AssetRequestPolicy {
    DEVICE_ONLY,
    DEVICE_THEN_CLOUD_IF_MISSING
}
