/*
 * Stores and reads Asset rows through a RoomDatabase using four prepared statement adapters that
 * are all built once in the constructor. Two of them are inserts that differ only in conflict
 * handling, one deletes by assetId and one rewrites a whole row by assetId. Every write method
 * wraps its adapter call in beginTransaction, setTransactionSuccessful and endTransaction, so an
 * exception before the success mark rolls the write back. The two read methods run SELECT queries
 * and map each cursor row back into an Asset. createdDate passes through TimeStampConverter in
 * both directions, and nullable string columns are bound as SQL NULL rather than as strings.
 */
package com.amazon.assetsync.handler.infra.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.amazon.assetsync.handler.infra.db.converter.TimeStampConverter;
import com.amazon.assetsync.handler.infra.db.entity.Asset;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AssetDao_Impl implements AssetDao {
  /**
   * Shared by all four adapters and all methods; it owns the transactions and runs the read
   * queries.
   */
  private final RoomDatabase db;

  /**
   * Replacing insert, used only by createAsset.
   */
  private final EntityInsertionAdapter __insertionAdapterOfAsset;

  /**
   * Binds the same ten values as the adapter above but uses OR ABORT, so a key clash throws
   * instead of replacing; used only by bulkInsertAssets.
   */
  private final EntityInsertionAdapter __insertionAdapterOfAsset_1;

  /**
   * Matches on assetId alone; shared by deleteAsset and purgeAssets.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfAsset;

  /**
   * Rewrites every column of the row whose assetId equals the given Asset's own id.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfAsset;

  public AssetDao_Impl(RoomDatabase db) {
    this.db = db;
    this.__insertionAdapterOfAsset = new EntityInsertionAdapter<Asset>(db) {
      public String createQuery() {
        // nullif sends a bound assetId of 0 as NULL instead of 0, while an id of 7 is stored as 7.
        // REPLACE removes any existing row that clashes on a unique key before inserting this one,
        // so re-inserting an existing id overwrites that row.
        return "INSERT OR REPLACE INTO `Asset`(`assetId`,`name`,`scopeId`,`version`,`attributes`,`mediaType`,`url`,`storagePath`,`storageType`,`createdDate`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      public void bind(SupportSQLiteStatement stmt, Asset value) {
        // Placeholder order follows the column list: 1 assetId, 2 to 8 the string columns, 9
        // storageType and 10 createdDate. The two numeric values are bound without a null check.
        stmt.bindLong(1, value.getAssetId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getScopeId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getScopeId());
        }
        if (value.getVersion() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getVersion());
        }
        if (value.getAttributes() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAttributes());
        }
        if (value.getMediaType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMediaType());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUrl());
        }
        if (value.getStoragePath() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getStoragePath());
        }
        stmt.bindLong(9, value.getStorageType());
        String _tmp;
        // A null createdDate gives a null string and is stored as NULL. Otherwise the date is
        // stored as text in yyyy-MM-dd HH:mm:ss.SSS form, which fromTimestamp parses back when
        // rows are read.
        _tmp = TimeStampConverter.dateToTimestamp(value.getCreatedDate());
        if (_tmp == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp);
        }
      }
    };
    this.__insertionAdapterOfAsset_1 = new EntityInsertionAdapter<Asset>(db) {
      public String createQuery() {
        // Because this runs inside the single transaction of bulkInsertAssets, one clashing row
        // makes the insert throw and undoes every row of that batch.
        return "INSERT OR ABORT INTO `Asset`(`assetId`,`name`,`scopeId`,`version`,`attributes`,`mediaType`,`url`,`storagePath`,`storageType`,`createdDate`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      // Must bind the same values in the same order as the REPLACE adapter; change both together
      // when a column is added.
      public void bind(SupportSQLiteStatement stmt, Asset value) {
        stmt.bindLong(1, value.getAssetId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getScopeId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getScopeId());
        }
        if (value.getVersion() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getVersion());
        }
        if (value.getAttributes() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAttributes());
        }
        if (value.getMediaType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMediaType());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUrl());
        }
        if (value.getStoragePath() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getStoragePath());
        }
        stmt.bindLong(9, value.getStorageType());
        String _tmp;
        _tmp = TimeStampConverter.dateToTimestamp(value.getCreatedDate());
        if (_tmp == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp);
        }
      }
    };
    this.__deletionAdapterOfAsset = new EntityDeletionOrUpdateAdapter<Asset>(db) {
      public String createQuery() {
        return "DELETE FROM `Asset` WHERE `assetId` = ?";
      }

      // Only the id is read, so an Asset that carries just the right assetId is enough to delete
      // its row.
      public void bind(SupportSQLiteStatement stmt, Asset value) {
        stmt.bindLong(1, value.getAssetId());
      }
    };
    this.__updateAdapterOfAsset = new EntityDeletionOrUpdateAdapter<Asset>(db) {
      public String createQuery() {
        // OR IGNORE skips an update that would break a constraint without raising an error, and a
        // missing row is likewise a silent no-op.
        return "UPDATE OR IGNORE `Asset` SET `assetId` = ?,`name` = ?,`scopeId` = ?,`version` = ?,`attributes` = ?,`mediaType` = ?,`url` = ?,`storagePath` = ?,`storageType` = ?,`createdDate` = ? WHERE `assetId` = ?";
      }

      public void bind(SupportSQLiteStatement stmt, Asset value) {
        // Positions 1 to 10 hold the new values and 11 selects the row by the same assetId, so
        // this update cannot move a row to a different id.
        stmt.bindLong(1, value.getAssetId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getScopeId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getScopeId());
        }
        if (value.getVersion() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getVersion());
        }
        if (value.getAttributes() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAttributes());
        }
        if (value.getMediaType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMediaType());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUrl());
        }
        if (value.getStoragePath() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getStoragePath());
        }
        stmt.bindLong(9, value.getStorageType());
        String _tmp;
        _tmp = TimeStampConverter.dateToTimestamp(value.getCreatedDate());
        if (_tmp == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp);
        }
        stmt.bindLong(11, value.getAssetId());
      }
    };
  }

  @Override
  public long createAsset(Asset assets) {
    this.db.beginTransaction();
    try {
      // Returns the SQLite row id of the inserted row. The transaction is marked successful only
      // if the insert returns without throwing.
      long _result = this.__insertionAdapterOfAsset.insertAndReturnId(assets);
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void bulkInsertAssets(List<Asset> assetsList) {
    this.db.beginTransaction();
    try {
      // insert runs the ABORT statement once for each list element inside this one transaction; an
      // empty list commits an empty transaction.
      this.__insertionAdapterOfAsset_1.insert(assetsList);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void deleteAsset(Asset assets) {
    this.db.beginTransaction();
    try {
      // The deleted-row count returned by handle is dropped, so deleting an asset that is not
      // stored passes silently.
      this.__deletionAdapterOfAsset.handle(assets);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void purgeAssets(List<Asset> assets) {
    this.db.beginTransaction();
    try {
      // handleMultiple runs the delete for each element inside this transaction, so a failure
      // partway through also rolls back the earlier deletes.
      this.__deletionAdapterOfAsset.handleMultiple(assets);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void updateAsset(Asset assets) {
    this.db.beginTransaction();
    try {
      // The affected-row count is dropped, so callers cannot tell an ignored or absent update from
      // one that changed a row.
      this.__updateAdapterOfAsset.handle(assets);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public List<Asset> getAssetList(String assetName, String scopeID, String attributes)
  {
    // In SQL an = comparison never matches NULL, so a null name or scopeId returns no rows. A null
    // attributes argument matches only rows whose attributes are NULL, while a non-null one
    // matches rows with equal or NULL attributes.
    final String _sql = "SELECT * FROM Asset WHERE name = ? AND scopeId = ? AND (attributes = ? or attributes IS NULL )";
    // Takes a pooled query with three argument slots. It must be released after use, which the
    // finally block does after closing the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (assetName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, assetName);
    }
    _argIndex = 2;
    if (scopeID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, scopeID);
    }
    _argIndex = 3;
    if (attributes == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, attributes);
    }
    final Cursor _cursor = this.db.query(_statement);
    try {
      // Column positions are looked up once by name, so the loop does not depend on the column
      // order of SELECT *. A missing column throws before any row is read.
      final int _cursorIndexOfAssetId = _cursor.getColumnIndexOrThrow("assetId");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfScopeId = _cursor.getColumnIndexOrThrow("scopeId");
      final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
      final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("attributes");
      final int _cursorIndexOfMediaType = _cursor.getColumnIndexOrThrow("mediaType");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfStoragePath = _cursor.getColumnIndexOrThrow("storagePath");
      final int _cursorIndexOfStorageType = _cursor.getColumnIndexOrThrow("storageType");
      final int _cursorIndexOfCreatedDate = _cursor.getColumnIndexOrThrow("createdDate");
      // Presized to the cursor's row count; an empty result gives an empty list, not null.
      final List<Asset> _result = new ArrayList<Asset>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Asset _item;
        final int _tmpAssetId;
        // The id is read with getInt, although createAsset returns the id as a long.
        _tmpAssetId = _cursor.getInt(_cursorIndexOfAssetId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpScopeId;
        _tmpScopeId = _cursor.getString(_cursorIndexOfScopeId);
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        final String _tmpAttributes;
        _tmpAttributes = _cursor.getString(_cursorIndexOfAttributes);
        final String _tmpMediaType;
        _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        final String _tmpStoragePath;
        _tmpStoragePath = _cursor.getString(_cursorIndexOfStoragePath);
        final int _tmpStorageType;
        _tmpStorageType = _cursor.getInt(_cursorIndexOfStorageType);
        final Date _tmpCreatedDate;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfCreatedDate);
        // A stored date that cannot be parsed throws IllegalArgumentException out of this method,
        // after the finally block has released the cursor and statement.
        _tmpCreatedDate = TimeStampConverter.fromTimestamp(_tmp);
        _item = new Asset(_tmpAssetId,_tmpName,_tmpScopeId,_tmpVersion,_tmpAttributes,_tmpMediaType,_tmpUrl,_tmpStoragePath,_tmpStorageType,_tmpCreatedDate);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on success and on exceptions alike, so neither the cursor nor the pooled statement is
      // left open.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Asset> getAllAssets() {
    final String _sql = "SELECT * FROM Asset";
    // The query has no placeholders, so the pooled statement is acquired with zero argument slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = this.db.query(_statement);
    try {
      final int _cursorIndexOfAssetId = _cursor.getColumnIndexOrThrow("assetId");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfScopeId = _cursor.getColumnIndexOrThrow("scopeId");
      final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
      final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("attributes");
      final int _cursorIndexOfMediaType = _cursor.getColumnIndexOrThrow("mediaType");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfStoragePath = _cursor.getColumnIndexOrThrow("storagePath");
      final int _cursorIndexOfStorageType = _cursor.getColumnIndexOrThrow("storageType");
      final int _cursorIndexOfCreatedDate = _cursor.getColumnIndexOrThrow("createdDate");
      final List<Asset> _result = new ArrayList<Asset>(_cursor.getCount());
      // Maps each row exactly as getAssetList does. Both loops must follow the Asset constructor's
      // parameter order.
      while(_cursor.moveToNext()) {
        final Asset _item;
        final int _tmpAssetId;
        _tmpAssetId = _cursor.getInt(_cursorIndexOfAssetId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpScopeId;
        _tmpScopeId = _cursor.getString(_cursorIndexOfScopeId);
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        final String _tmpAttributes;
        _tmpAttributes = _cursor.getString(_cursorIndexOfAttributes);
        final String _tmpMediaType;
        _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        final String _tmpStoragePath;
        _tmpStoragePath = _cursor.getString(_cursorIndexOfStoragePath);
        final int _tmpStorageType;
        _tmpStorageType = _cursor.getInt(_cursorIndexOfStorageType);
        final Date _tmpCreatedDate;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfCreatedDate);
        _tmpCreatedDate = TimeStampConverter.fromTimestamp(_tmp);
        _item = new Asset(_tmpAssetId,_tmpName,_tmpScopeId,_tmpVersion,_tmpAttributes,_tmpMediaType,_tmpUrl,_tmpStoragePath,_tmpStorageType,_tmpCreatedDate);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
