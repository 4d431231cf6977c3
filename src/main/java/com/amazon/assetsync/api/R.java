package com.amazon.assetsync.api;

/**
 * Resource file necessary to compile
 * Generally generated at compile time
 * 
 */

public final class R {
}
