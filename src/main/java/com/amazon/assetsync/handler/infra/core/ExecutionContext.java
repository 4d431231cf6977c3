package com.amazon.assetsync.handler.infra.core;

import com.amazon.assetsync.config.AssetSyncConfiguration;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Context interface to surface the ability to execute arbitrary background tasks.
 * We use this primarily to respect timeouts in our response handling.
 */
public interface ExecutionContext {

    /**
     * Submits a Callable to the executor service for the specified Pool.
     * @param pool The specific pool to submit the Callable to
     * @param callable The Callable to be executed
     * @param <V> The return value of the Callable
     * @return a {@link ListenableFuture} for the eventual return value of the callable to be executed
     */
    public <V> ListenableFuture<V> submit(Pool pool, Callable<V> callable);

    /**
     * Submits a Runnable to the executor service for the specified Pool.
     * @param pool The specific pool to submit the Runnable to
     * @param runnable The Runnable to be executed
     * @return a {@link ListenableFuture} for the completion of the Runnable to be executed
     */
    public ListenableFuture submit(Pool pool, Runnable runnable);

    /**
     * Schedules a Runnable to be submitted to the executor service for the specified Pool after a specified delay.
     * @param pool The specific pool to which the Runnable will be submitted
     * @param runnable The Runnable to be executed
     * @param delay the delay before the Runnable is submitted, in the specified TimeUnit
     * @param timeUnit the TimeUnit for the specified delay
     * @return a {@link ListenableFuture} for the completion of the Runnable to be executed
     */
    public ListenableFuture schedule(Pool pool, Runnable runnable, long delay, TimeUnit timeUnit);

    /**
     * Registers a Futurecallback on the given ListeningFuture using the Executor of the specified Pool.
     * @param pool the Executor of this Pool will be used to execute the registered callback
     * @param currentHandlingFuture The ListenableFuture to register the callback on
     * @param callback the FutureCallback to register on the specified ListenableFuture
     * @param <V> the type of return value of the FutureCallback
     */
    public <V> void addCallback(Pool pool, ListenableFuture<V> currentHandlingFuture, FutureCallback<V> callback);

    /**
     * Retrieve the configuration for the AssetSyncHandler and its subcomponents.
     * @return the {@link AssetSyncConfiguration} for the AssetSyncHandler.
     */
    public AssetSyncConfiguration configuration();

    /**
     * Returns the executor service behind the specified Pool.
     * @param pool The specific pool whose executor is returned
     * @return the {@link ListeningScheduledExecutorService} of that pool
     */
    public ListeningScheduledExecutorService getExecutor(Pool pool);

    /** An enum representing the thread pool intent */
    public enum Pool {
        /**
         * RequestHandlerContextImpl schedules its timeout task and registers future callbacks on
         * NON_BLOCKING. HttpExecutionContext maps each value to its own executor, so work sent to
         * one pool never takes threads from the other. Both values must stay mapped, or a lookup
         * returns null and the call throws.
         */
        NON_BLOCKING, BLOCKING
    }
}
