/*
 * Carries a request's time limit in milliseconds; zero or less schedules no timeout.
 */
package com.amazon.assetsync.handler.infra.core;

public interface Request {
    public int timeoutMs();
}
