package com.amazon.assetsync.handler.infra.core;

/**
 * Interface encapsulating a contract-based callback to be responsible for delivering
 * the response back to callers in a generic manner.
 */
public interface ResponseCallback {
    /**
     * Called with the request's single response. Through EnsureOnceResponseCallback it is called
     * at most once.
     */
    void onResponse(Response response);
}
