/*
 * Supplies the concrete Room database for the single Asset table. createOpenHelper builds an open
 * helper whose delegate creates, drops, opens and validates that schema, and it forwards create
 * and open events to every registered RoomDatabase callback. clearAllTables empties the table, and
 * assetDao lazily builds one DAO per database instance that later calls reuse.
 */
package com.amazon.assetsync.handler.infra.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.amazon.assetsync.handler.infra.db.dao.AssetDao;
import com.amazon.assetsync.handler.infra.db.dao.AssetDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class AssetSyncDatabase_Impl extends AssetSyncDatabase {
  private volatile AssetDao _assetDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 2 given to Delegate is the schema version Room uses when choosing migrations; the two
    // strings after the delegate are the identity hashes that RoomOpenHelper compares with the one
    // stored in room_master_table when the database opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Asset` (`assetId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `scopeId` TEXT NOT NULL, `version` TEXT NOT NULL, `attributes` TEXT, `mediaType` TEXT NOT NULL, `url` TEXT NOT NULL, `storagePath` TEXT NOT NULL, `storageType` INTEGER NOT NULL, `createdDate` TEXT NOT NULL)");
        // Rows may share a name and scopeId only when attributes or version differ. Because SQLite
        // treats NULLs as distinct in a unique index, two rows with null attributes and otherwise
        // equal keys are both allowed.
        _db.execSQL("CREATE UNIQUE INDEX `index_Asset_name_scopeId_attributes_version` ON `Asset` (`name`, `scopeId`, `attributes`, `version`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"e2fc2c24dd64d00700e94f53cd072ae0\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Asset`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The opened database is stored on the RoomDatabase before the invalidation tracker is set
        // up and before any user onOpen callback runs.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // In each expected column the boolean means NOT NULL and the last number is the
        // primary-key position: 1 for assetId and 0 for every other column. This matches the
        // CREATE TABLE statement above, where attributes is the only nullable column.
        final HashMap<String, TableInfo.Column> _columnsAsset = new HashMap<String, TableInfo.Column>(10);
        _columnsAsset.put("assetId", new TableInfo.Column("assetId", "INTEGER", true, 1));
        _columnsAsset.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsAsset.put("scopeId", new TableInfo.Column("scopeId", "TEXT", true, 0));
        _columnsAsset.put("version", new TableInfo.Column("version", "TEXT", true, 0));
        _columnsAsset.put("attributes", new TableInfo.Column("attributes", "TEXT", false, 0));
        _columnsAsset.put("mediaType", new TableInfo.Column("mediaType", "TEXT", true, 0));
        _columnsAsset.put("url", new TableInfo.Column("url", "TEXT", true, 0));
        _columnsAsset.put("storagePath", new TableInfo.Column("storagePath", "TEXT", true, 0));
        _columnsAsset.put("storageType", new TableInfo.Column("storageType", "INTEGER", true, 0));
        _columnsAsset.put("createdDate", new TableInfo.Column("createdDate", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAsset = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAsset = new HashSet<TableInfo.Index>(1);
        _indicesAsset.add(new TableInfo.Index("index_Asset_name_scopeId_attributes_version", true, Arrays.asList("name", "scopeId", "attributes", "version")));
        final TableInfo _infoAsset = new TableInfo("Asset", _columnsAsset, _foreignKeysAsset, _indicesAsset);
        final TableInfo _existingAsset = TableInfo.read(_db, "Asset");
        // A difference in columns, types, nullability, primary key or the unique index fails the
        // open, and the message lists the expected and the found table descriptions.
        if (! _infoAsset.equals(_existingAsset)) {
          throw new IllegalStateException("Migration didn't properly handle Asset(com.amazon.assetsync.handler.infra.db.entity.Asset).\n"
                  + " Expected:\n" + _infoAsset + "\n"
                  + " Found:\n" + _existingAsset);
        }
      }
    }, "e2fc2c24dd64d00700e94f53cd072ae0", "72a2f23f761e232af66c69f9601a3c59");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Deletes every Asset row in one transaction, then checkpoints and compacts the file.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Asset`");
      super.setTransactionSuccessful();
    } finally {
      // The transaction is ended in finally, so it closes even if the DELETE throws. The WAL
      // checkpoint then runs, and VACUUM runs only when no transaction is still open on this
      // connection, because SQLite cannot VACUUM inside a transaction.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only the Asset table is tracked, so observers are told about changes to that table alone.
    return new InvalidationTracker(this, "Asset");
  }

  @Override
  public AssetDao assetDao() {
    // This is a double-checked lazy init: the volatile field is read without locking on the fast
    // path, and the synchronized re-check ensures only one AssetDao_Impl is created even when
    // threads race on the first call.
    if (_assetDao != null) {
      return _assetDao;
    } else {
      synchronized(this) {
        if(_assetDao == null) {
          _assetDao = new AssetDao_Impl(this);
        }
        return _assetDao;
      }
    }
  }
}
