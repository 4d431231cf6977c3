package com.amazon.assetsync.handler.infra.core;

/** Generic marker interface for Lib2 responses */
public interface Response {
}
