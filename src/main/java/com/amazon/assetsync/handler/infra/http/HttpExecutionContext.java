package com.amazon.assetsync.handler.infra.http;

import com.amazon.assetsync.config.AssetSyncConfiguration;
import com.amazon.assetsync.handler.infra.core.ExecutionContext;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class HttpExecutionContext implements ExecutionContext {
    private final AssetSyncConfiguration mConfiguration;
    private final Map<Pool, ListeningScheduledExecutorService> mExecutors;
    private final OkHttpClient mHttpClient;


    /**
     * Pool sizes come from the configuration. A negative size makes newScheduledThreadPool throw
     * IllegalArgumentException.
     */
    public HttpExecutionContext(AssetSyncConfiguration configuration) {
        this(configuration,
                MoreExecutors.listeningDecorator(
                        Executors.newScheduledThreadPool(configuration.nonBlockingThreadPoolSize())),
                MoreExecutors.listeningDecorator(
                        Executors.newScheduledThreadPool(configuration.blockingThreadPoolSize())),
                new OkHttpClient());
    }

    /**
     * Takes the executors and the client directly. All four arguments must be non-null.
     */
    HttpExecutionContext(AssetSyncConfiguration configuration, ListeningScheduledExecutorService nonblockingService, ListeningScheduledExecutorService blockingService, OkHttpClient httpClient) {
        if(configuration == null) {
            throw new IllegalArgumentException("Configuration cannot be null");
        }

        if(nonblockingService == null) {
            throw new IllegalArgumentException("nonblockingService cannot be null");
        }

        if(blockingService == null) {
            throw new IllegalArgumentException("blockingService cannot be null");
        }

        if(httpClient == null) {
            throw new IllegalArgumentException("HttpClient cannot be null");
        }

        this.mConfiguration = configuration;
        this.mExecutors = new HashMap<Pool, ListeningScheduledExecutorService>();
        this.mExecutors.put(Pool.NON_BLOCKING, nonblockingService);
        this.mExecutors.put(Pool.BLOCKING, blockingService);
        this.mHttpClient = httpClient;
        // The timeouts are applied to the client passed in, which is changed in place.
        this.mHttpClient.setConnectTimeout(this.mConfiguration.httpConnectionTimeoutMs(), TimeUnit.MILLISECONDS);
        this.mHttpClient.setWriteTimeout(this.mConfiguration.httpWriteTimeoutMs(), TimeUnit.MILLISECONDS);
        this.mHttpClient.setReadTimeout(this.mConfiguration.httpReadTimeoutMs(), TimeUnit.MILLISECONDS);
    }

    Map<Pool, ListeningScheduledExecutorService> executors() {
        return mExecutors;
    }

    @Override
    public AssetSyncConfiguration configuration() {
        return mConfiguration;
    }

    @Override
    public <V> ListenableFuture<V> submit(final Pool pool, Callable<V> callable) {
        // Both Pool values are mapped in the constructor. A null pool gets null back from the map,
        // and the call then throws NullPointerException.
        return mExecutors.get(pool).submit(callable);
    }

    @Override
    public ListenableFuture submit(final Pool pool, Runnable runnable) {
        return mExecutors.get(pool).submit(runnable);
    }

    @Override
    public ListenableFuture schedule(final Pool pool,
                                     final Runnable runnable,
                                     final long when,
                                     final TimeUnit timeUnit) {
        ListeningScheduledExecutorService listeningScheduledExecutorService = mExecutors.get(pool);
        return listeningScheduledExecutorService.schedule(runnable, when, timeUnit);
    }


    @Override
    public <V> void addCallback(final Pool pool,
                                ListenableFuture<V> currentHandlingFuture,
                                FutureCallback<V> callback) {
        // The callback runs on the chosen pool's executor, whichever thread completes the future.
        Futures.addCallback(currentHandlingFuture, callback, mExecutors.get(pool));
    }

    public void enqueueHttpRequest(Request httpRequest, HttpResponseCallback callback) {
        // OkHttp runs the call on its own dispatcher threads, not on either pool, and invokes the
        // callback from there.
        mHttpClient.newCall(httpRequest).enqueue(callback);
    }
}
