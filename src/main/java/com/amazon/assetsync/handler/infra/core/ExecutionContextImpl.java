/*
 * Holds the shared services that asset-sync work runs against: a configuration, an
 * AssetSyncDatabase, a base files directory and two scheduled executors keyed by Pool. Every
 * submit, schedule, callback and getExecutor call looks up the executor for the Pool it is given
 * and delegates to it, so both the work and its completion callbacks run on the pool the caller
 * names. The public constructor builds both pools from the configured thread counts. The protected
 * constructor accepts prebuilt executors and rejects any null argument with
 * IllegalArgumentException.
 */
package com.amazon.assetsync.handler.infra.core;

import com.amazon.assetsync.config.AssetSyncConfiguration;
import com.amazon.assetsync.handler.infra.db.AssetSyncDatabase;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ExecutionContextImpl implements ExecutionContext
{
    protected final AssetSyncConfiguration mConfiguration;
    /**
     * The constructor fills this with exactly two entries, NON_BLOCKING and BLOCKING; get returns
     * null for any other key, and the delegating calls below then fail with NullPointerException.
     */
    protected final Map<Pool, ListeningScheduledExecutorService> mExecutors;
    protected final AssetSyncDatabase mDatabase;
    protected final File mFilesDir;

    public ExecutionContextImpl(AssetSyncConfiguration configuration,
            AssetSyncDatabase assetSyncDatabase,
            File filesDir)
    {
        // Each pool is a fixed-size scheduled thread pool sized from the configuration and wrapped
        // by listeningDecorator, so its submit and schedule calls return ListenableFutures that
        // callers can attach callbacks to.
        this(
                configuration,
                MoreExecutors.listeningDecorator(Executors.newScheduledThreadPool(configuration.nonBlockingThreadPoolSize())),
                MoreExecutors.listeningDecorator(Executors.newScheduledThreadPool(configuration.blockingThreadPoolSize())),
                assetSyncDatabase,
                filesDir);
    }

    protected ExecutionContextImpl(AssetSyncConfiguration configuration,
            ListeningScheduledExecutorService nonblockingService,
            ListeningScheduledExecutorService blockingService,
            AssetSyncDatabase assetSyncDatabase,
            File filesDir)
    {
        // All checks run before any field is assigned, so a rejected argument produces no object
        // at all.
        if (configuration == null)
        {
            throw new IllegalArgumentException("Configuration cannot be null");
        }
        if (nonblockingService == null)
        {
            throw new IllegalArgumentException("nonblockingService cannot be null");
        }
        if (blockingService == null)
        {
            throw new IllegalArgumentException("blockingService cannot be null");
        }
        if (assetSyncDatabase == null)
        {
            throw new IllegalArgumentException("assetSyncDatabase cannot be null");
        }
        if (filesDir == null)
        {
            throw new IllegalArgumentException("baseFilesDirectory cannot be null");
        }

        mConfiguration = configuration;

        // The map is created here and never replaced, so each Pool always resolves to the same
        // executor for the life of this context.
        mExecutors = new HashMap<>();
        mExecutors.put(Pool.NON_BLOCKING, nonblockingService);
        mExecutors.put(Pool.BLOCKING, blockingService);
        mDatabase = assetSyncDatabase;
        mFilesDir = filesDir;
    }

    @Override
    public AssetSyncConfiguration configuration()
    {
        return mConfiguration;
    }

    @Override
    public <V> ListenableFuture<V> submit(Pool pool, Callable<V> callable)
    {
        // The returned future completes with the callable's result, or fails with whatever
        // exception the callable throws.
        return mExecutors.get(pool).submit(callable);
    }

    @Override
    public ListenableFuture submit(Pool pool, Runnable runnable)
    {
        return mExecutors.get(pool).submit(runnable);
    }

    @Override
    public ListenableFuture schedule(Pool pool, Runnable runnable, long when, TimeUnit timeUnit)
    {
        // The delay is measured from the moment of this call; with a when of 0 the runnable
        // becomes eligible to run at once on the named pool.
        return mExecutors.get(pool).schedule(runnable, when, timeUnit);
    }

    @Override
    public <V> void addCallback(Pool pool, ListenableFuture<V> currentHandlingFuture, FutureCallback<V> callback)
    {
        // Futures.addCallback runs onSuccess or onFailure on the named pool's executor once the
        // future completes, whichever thread completed it, so pass BLOCKING for callbacks that do
        // slow work.
        Futures.addCallback(currentHandlingFuture, callback, mExecutors.get(pool));
    }

    /** Returns the SQL handler for the application to get access to the DAO layer. */
    public AssetSyncDatabase getDatabase() { return mDatabase; }

    @Override
    public ListeningScheduledExecutorService getExecutor(Pool pool)
    {
        return mExecutors.get(pool);
    }

    /** Gets the base directory for file based asset storage **/
    public File getFilesDir()
    {
        return mFilesDir;
    }
}
