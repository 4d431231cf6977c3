package com.amazon.assetsync.handler.infra.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

import com.amazon.assetsync.handler.infra.db.dao.AssetDao;

/** Database to provide access to asset sync's SQL registry. */
public abstract class AssetSyncDatabase extends RoomDatabase
{
    /** Returns the DAO for the Assetregistry db. */
    public abstract AssetDao assetDao();

    private static volatile AssetSyncDatabase sInstance;

    /** Returns a singleton instance of the database for the given application context. */
    public static AssetSyncDatabase getInstance(Context context)
    {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads from each building a database. Only the first context passed is ever used.
        if (sInstance == null)
        {
            synchronized (AssetSyncDatabase.class)
            {
                if (sInstance == null)
                {
                    sInstance = buildDatabase(context);
                }
            }
        }
        return sInstance;
    }

    /** Returns the fully built database instance. */
    private static AssetSyncDatabase buildDatabase(final Context appContext)
    {
        // This callback only calls super and adds no behaviour of its own.
        final RoomDatabase.Callback dbCallback = new RoomDatabase.Callback()
        {
            @Override
            public void onCreate(final SupportSQLiteDatabase db)
            {
                super.onCreate(db);
            }
        };

        // Every instance opens the database file named here. Changing the name opens a different,
        // empty database.
        return Room.databaseBuilder(appContext, AssetSyncDatabase.class, "asset_sync_db")
              .addCallback(dbCallback)
              .build();
    }
}
