/*
 * Adds an OkHttp client for asynchronous HTTP calls to the shared execution context. The public
 * constructor builds both pools, each a scheduled thread pool sized from the configuration and
 * wrapped for listenable futures, and creates a new client; the package-private constructor takes
 * these ready-made. During construction the client's connect, write and read timeouts are set from
 * the configuration. OkHttp delivers results to a HttpResponseCallback on its own threads rather
 * than on either pool.
 */
package com.amazon.assetsync.handler.infra.http;

import com.amazon.assetsync.config.AssetSyncConfiguration;
import com.amazon.assetsync.handler.infra.core.ExecutionContextImpl;
import com.amazon.assetsync.handler.infra.db.AssetSyncDatabase;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class HttpExecutionContext extends ExecutionContextImpl {
    private final OkHttpClient mHttpClient;


    public HttpExecutionContext(AssetSyncConfiguration configuration, AssetSyncDatabase assetSyncDatabase, File filesDir) {
        // A negative pool size in the configuration makes newScheduledThreadPool throw
        // IllegalArgumentException.
        this(configuration,
                MoreExecutors.listeningDecorator(
                        Executors.newScheduledThreadPool(configuration.nonBlockingThreadPoolSize())),
                MoreExecutors.listeningDecorator(
                        Executors.newScheduledThreadPool(configuration.blockingThreadPoolSize())),
                new OkHttpClient(),
                assetSyncDatabase,
                filesDir);
    }

    /**
     * Takes the executors and the client directly. All arguments must be non-null; the
     * superclass checks all but the client.
     */
    HttpExecutionContext(AssetSyncConfiguration configuration, ListeningScheduledExecutorService nonblockingService, ListeningScheduledExecutorService blockingService, OkHttpClient httpClient,
            AssetSyncDatabase assetSyncDatabase, File filesDir) {
        // mConfiguration, which the timeout lines below read, is inherited and is read only after
        // this call.
        super(configuration, nonblockingService, blockingService, assetSyncDatabase, filesDir);

        if(httpClient == null) {
            throw new IllegalArgumentException("HttpClient cannot be null");
        }

        this.mHttpClient = httpClient;
        // The passed client is changed in place, so any timeouts it had before are overwritten,
        // and these values also apply to other code that shares it.
        this.mHttpClient.setConnectTimeout(this.mConfiguration.httpConnectionTimeoutMs(), TimeUnit.MILLISECONDS);
        this.mHttpClient.setWriteTimeout(this.mConfiguration.httpWriteTimeoutMs(), TimeUnit.MILLISECONDS);
        this.mHttpClient.setReadTimeout(this.mConfiguration.httpReadTimeoutMs(), TimeUnit.MILLISECONDS);
    }

    /**
     * Gives package code the inherited map from each pool to its executor.
     */
    Map<Pool, ListeningScheduledExecutorService> executors() {
        return mExecutors;
    }

    public void enqueueHttpRequest(Request httpRequest, HttpResponseCallback callback) {
        // Returns at once; OkHttp later calls onFailure or onResponse on the callback.
        mHttpClient.newCall(httpRequest).enqueue(callback);
    }
}
