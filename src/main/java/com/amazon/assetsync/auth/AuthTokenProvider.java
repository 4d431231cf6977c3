package com.amazon.assetsync.auth;

/**
 * An interface for getting auth tokens
 */
public interface AuthTokenProvider {
    /**
     * The token or the failure is reported only through the given callback.
     */
    void requestAuthenticationToken(Callback callback);
}
