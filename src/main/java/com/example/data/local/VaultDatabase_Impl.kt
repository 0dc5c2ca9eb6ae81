/*
 * Sets up the vault's SQLite store with four tables, cached_files, transfer_tasks, pending_ops and
 * sync_events, and connects them to the Room runtime. The open delegate creates the schema on a
 * new file and can drop it. When a database opens, the delegate checks that each existing table
 * still matches the expected columns and indexes. The invalidation tracker and clearAllTables name
 * the same four tables, so a new table has to be added to createAllTables, dropAllTables,
 * onValidateSchema, the tracker and the clear list together. The single DAO is built lazily
 * against this instance and shared by every caller.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class VaultDatabase_Impl : VaultDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls to vaultDao still build
   * exactly one VaultDao_Impl, and that DAO holds this database.
   */
  private val _vaultDao: Lazy<VaultDao> = lazy {
    VaultDao_Impl(this)
  }

  /**
   * Builds the callback object that the open path uses to create, check and open the schema; the
   * object keeps no state of its own between calls.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The 4 is the schema version passed to the runtime; the first string must stay identical to
    // the hash that createAllTables inserts into room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "f0bc07ea4fee0d0b95cafad8636ffd97", "0096220b98719d9d679c925c6ba67908") {
      // Every statement uses IF NOT EXISTS, so running this on a file that already has some of
      // these tables leaves them as they are instead of failing, and only onValidateSchema can
      // catch a wrong shape.
      public override fun createAllTables(connection: SQLiteConnection) {
        // path is the only key, so no two rows can share a path; localCachePath and
        // chunkManifestPath are the only columns that may hold null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_files` (`path` TEXT NOT NULL, `name` TEXT NOT NULL, `parentPath` TEXT NOT NULL, `isDirectory` INTEGER NOT NULL, `sizeBytes` INTEGER NOT NULL, `sha` TEXT NOT NULL, `categoryName` TEXT NOT NULL, `extension` TEXT NOT NULL, `lastSyncedAt` INTEGER NOT NULL, `localCachePath` TEXT, `isFavorite` INTEGER NOT NULL, `lastOpenedAt` INTEGER NOT NULL, `isChunked` INTEGER NOT NULL, `chunkManifestPath` TEXT, PRIMARY KEY(`path`))")
        // Four single-column, non-unique indexes; their names and columns must match the Index
        // entries in onValidateSchema exactly, or an existing database fails validation.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cached_files_parentPath` ON `cached_files` (`parentPath`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cached_files_name` ON `cached_files` (`name`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cached_files_isFavorite` ON `cached_files` (`isFavorite`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cached_files_lastOpenedAt` ON `cached_files` (`lastOpenedAt`)")
        // id is TEXT, so callers supply the keys and SQLite does not assign them; byte counters
        // and timestamps are NOT NULL with no default, so every insert must give them a value.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `transfer_tasks` (`id` TEXT NOT NULL, `direction` TEXT NOT NULL, `remotePath` TEXT NOT NULL, `fileName` TEXT NOT NULL, `localUriOrPath` TEXT NOT NULL, `destinationUri` TEXT, `totalBytes` INTEGER NOT NULL, `transferredBytes` INTEGER NOT NULL, `speedBytesPerSec` INTEGER NOT NULL, `status` TEXT NOT NULL, `errorMessage` TEXT, `expectedSha` TEXT, `sha256Hex` TEXT, `chunkStateJson` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Uses the same caller-supplied TEXT key as transfer_tasks; targetPath, payloadCachePath,
        // expectedSha and errorMessage may be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_ops` (`id` TEXT NOT NULL, `opType` TEXT NOT NULL, `sourcePath` TEXT NOT NULL, `targetPath` TEXT, `payloadCachePath` TEXT, `expectedSha` TEXT, `status` TEXT NOT NULL, `errorMessage` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // This is the only table whose key SQLite assigns; AUTOINCREMENT keeps an id from being
        // reused even after the row with the highest id is deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `status` TEXT NOT NULL, `message` TEXT NOT NULL)")
        // Keeps the identity hash in one fixed row; INSERT OR REPLACE keeps it at a single row
        // when this runs again.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f0bc07ea4fee0d0b95cafad8636ffd97')")
      }

      // Removes only the four data tables; room_master_table stays, so a later createAllTables
      // overwrites its hash row instead of adding a second one.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `cached_files`")
        connection.execSQL("DROP TABLE IF EXISTS `transfer_tasks`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_ops`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_events`")
      }

      // Left empty, so no seed rows or triggers are added when the file is first created.
      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on this connection so that writes to the four tracked tables
        // reach observers; without this call observers would get no notices.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        // Runs before the migration steps so that full-text sync triggers are removed before any
        // table is altered.
        dropFtsSyncTriggers(connection)
      }

      // Left empty, so nothing is rebuilt after migrations, and every check of the upgraded shape
      // falls to onValidateSchema.
      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // Builds the expected TableInfo for each table in turn, reads the real one from the
      // connection and compares the two. The first table that differs ends the check with a
      // message that names it and shows both descriptions. Only when all four tables match does
      // the method return a valid result.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsCachedFiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are the column name, the declared type, the not-null flag and the column's
        // position in the primary key (1 for the single key column, 0 elsewhere), then the default
        // value, which is null for every column here.
        _columnsCachedFiles.put("path", TableInfo.Column("path", "TEXT", true, 1, null, 1))
        _columnsCachedFiles.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsCachedFiles.put("parentPath", TableInfo.Column("parentPath", "TEXT", true, 0, null,
            1))
        _columnsCachedFiles.put("isDirectory", TableInfo.Column("isDirectory", "INTEGER", true, 0,
            null, 1))
        _columnsCachedFiles.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null,
            1))
        _columnsCachedFiles.put("sha", TableInfo.Column("sha", "TEXT", true, 0, null, 1))
        _columnsCachedFiles.put("categoryName", TableInfo.Column("categoryName", "TEXT", true, 0,
            null, 1))
        _columnsCachedFiles.put("extension", TableInfo.Column("extension", "TEXT", true, 0, null,
            1))
        _columnsCachedFiles.put("lastSyncedAt", TableInfo.Column("lastSyncedAt", "INTEGER", true, 0,
            null, 1))
        // Nullable columns pass false for not-null. For example, a migration that adds
        // localCachePath as NOT NULL, or declares isChunked without NOT NULL, makes cached_files
        // compare unequal, so validation fails.
        _columnsCachedFiles.put("localCachePath", TableInfo.Column("localCachePath", "TEXT", false,
            0, null, 1))
        _columnsCachedFiles.put("isFavorite", TableInfo.Column("isFavorite", "INTEGER", true, 0,
            null, 1))
        _columnsCachedFiles.put("lastOpenedAt", TableInfo.Column("lastOpenedAt", "INTEGER", true, 0,
            null, 1))
        _columnsCachedFiles.put("isChunked", TableInfo.Column("isChunked", "INTEGER", true, 0, null,
            1))
        _columnsCachedFiles.put("chunkManifestPath", TableInfo.Column("chunkManifestPath", "TEXT",
            false, 0, null, 1))
        // None of the tables declares a foreign key, so every foreign-key set stays empty, and an
        // existing table that has a foreign key will not match.
        val _foreignKeysCachedFiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedFiles: MutableSet<TableInfo.Index> = mutableSetOf()
        // Each index lists its one column with ASC, the default order for the plain CREATE INDEX
        // statements above, and its unique flag is false to match them.
        _indicesCachedFiles.add(TableInfo.Index("index_cached_files_parentPath", false,
            listOf("parentPath"), listOf("ASC")))
        _indicesCachedFiles.add(TableInfo.Index("index_cached_files_name", false, listOf("name"),
            listOf("ASC")))
        _indicesCachedFiles.add(TableInfo.Index("index_cached_files_isFavorite", false,
            listOf("isFavorite"), listOf("ASC")))
        _indicesCachedFiles.add(TableInfo.Index("index_cached_files_lastOpenedAt", false,
            listOf("lastOpenedAt"), listOf("ASC")))
        val _infoCachedFiles: TableInfo = TableInfo("cached_files", _columnsCachedFiles,
            _foreignKeysCachedFiles, _indicesCachedFiles)
        // Reads the live table description from this connection; a table missing from the file
        // cannot equal the expected description.
        val _existingCachedFiles: TableInfo = read(connection, "cached_files")
        // Columns are kept in a map keyed by name, so their order in the CREATE statement does not
        // affect the comparison; type, nullability, key position and the index set do.
        if (!_infoCachedFiles.equals(_existingCachedFiles)) {
          // trimMargin strips each line up to its leading bar, leaving the table and entity name
          // followed by the Expected and Found descriptions.
          return ValidationResult(false, """
              |cached_files(com.example.data.local.CachedFileEntity).
              | Expected:
              |${_infoCachedFiles}
              | Found:
              |${_existingCachedFiles}
              """.trimMargin())
        }
        // transfer_tasks has no indexes, so its index set stays empty; an index added to
        // createAllTables also needs a matching entry here.
        val _columnsTransferTasks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTransferTasks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsTransferTasks.put("direction", TableInfo.Column("direction", "TEXT", true, 0, null,
            1))
        _columnsTransferTasks.put("remotePath", TableInfo.Column("remotePath", "TEXT", true, 0,
            null, 1))
        _columnsTransferTasks.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null, 1))
        _columnsTransferTasks.put("localUriOrPath", TableInfo.Column("localUriOrPath", "TEXT", true,
            0, null, 1))
        _columnsTransferTasks.put("destinationUri", TableInfo.Column("destinationUri", "TEXT",
            false, 0, null, 1))
        _columnsTransferTasks.put("totalBytes", TableInfo.Column("totalBytes", "INTEGER", true, 0,
            null, 1))
        _columnsTransferTasks.put("transferredBytes", TableInfo.Column("transferredBytes",
            "INTEGER", true, 0, null, 1))
        _columnsTransferTasks.put("speedBytesPerSec", TableInfo.Column("speedBytesPerSec",
            "INTEGER", true, 0, null, 1))
        _columnsTransferTasks.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsTransferTasks.put("errorMessage", TableInfo.Column("errorMessage", "TEXT", false, 0,
            null, 1))
        _columnsTransferTasks.put("expectedSha", TableInfo.Column("expectedSha", "TEXT", false, 0,
            null, 1))
        _columnsTransferTasks.put("sha256Hex", TableInfo.Column("sha256Hex", "TEXT", false, 0, null,
            1))
        _columnsTransferTasks.put("chunkStateJson", TableInfo.Column("chunkStateJson", "TEXT", false,
            0, null, 1))
        _columnsTransferTasks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, 1))
        _columnsTransferTasks.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, 1))
        val _foreignKeysTransferTasks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTransferTasks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTransferTasks: TableInfo = TableInfo("transfer_tasks", _columnsTransferTasks,
            _foreignKeysTransferTasks, _indicesTransferTasks)
        val _existingTransferTasks: TableInfo = read(connection, "transfer_tasks")
        if (!_infoTransferTasks.equals(_existingTransferTasks)) {
          return ValidationResult(false, """
              |transfer_tasks(com.example.data.local.TransferTaskEntity).
              | Expected:
              |${_infoTransferTasks}
              | Found:
              |${_existingTransferTasks}
              """.trimMargin())
        }
        // Follows the same steps for pending_ops: nine columns, id as the key, and no indexes.
        val _columnsPendingOps: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingOps.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsPendingOps.put("opType", TableInfo.Column("opType", "TEXT", true, 0, null, 1))
        _columnsPendingOps.put("sourcePath", TableInfo.Column("sourcePath", "TEXT", true, 0, null,
            1))
        _columnsPendingOps.put("targetPath", TableInfo.Column("targetPath", "TEXT", false, 0, null,
            1))
        _columnsPendingOps.put("payloadCachePath", TableInfo.Column("payloadCachePath", "TEXT",
            false, 0, null, 1))
        _columnsPendingOps.put("expectedSha", TableInfo.Column("expectedSha", "TEXT", false, 0,
            null, 1))
        _columnsPendingOps.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsPendingOps.put("errorMessage", TableInfo.Column("errorMessage", "TEXT", false, 0,
            null, 1))
        _columnsPendingOps.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            1))
        val _foreignKeysPendingOps: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingOps: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingOps: TableInfo = TableInfo("pending_ops", _columnsPendingOps,
            _foreignKeysPendingOps, _indicesPendingOps)
        val _existingPendingOps: TableInfo = read(connection, "pending_ops")
        if (!_infoPendingOps.equals(_existingPendingOps)) {
          return ValidationResult(false, """
              |pending_ops(com.example.data.local.PendingOpEntity).
              | Expected:
              |${_infoPendingOps}
              | Found:
              |${_existingPendingOps}
              """.trimMargin())
        }
        val _columnsSyncEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The key column is declared INTEGER with key position 1, matching the INTEGER PRIMARY KEY
        // in createAllTables.
        _columnsSyncEvents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsSyncEvents.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            1))
        _columnsSyncEvents.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsSyncEvents.put("message", TableInfo.Column("message", "TEXT", true, 0, null, 1))
        val _foreignKeysSyncEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncEvents: TableInfo = TableInfo("sync_events", _columnsSyncEvents,
            _foreignKeysSyncEvents, _indicesSyncEvents)
        val _existingSyncEvents: TableInfo = read(connection, "sync_events")
        if (!_infoSyncEvents.equals(_existingSyncEvents)) {
          return ValidationResult(false, """
              |sync_events(com.example.data.local.SyncEventEntity).
              | Expected:
              |${_infoSyncEvents}
              | Found:
              |${_existingSyncEvents}
              """.trimMargin())
        }
        // Reached only after all four tables compare equal, so no message is attached.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Builds the tracker over the four table names; onOpen starts it through
   * internalInitInvalidationTracker.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps stay empty because there are no shadow tables and no views, so each change is
    // reported under its own table name only.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "cached_files",
        "transfer_tasks", "pending_ops", "sync_events")
  }

  public override fun clearAllTables() {
    // Deletes every row of the four tables; false says there are no foreign keys to handle, which
    // matches the empty foreign-key sets in onValidateSchema.
    super.performClear(false, "cached_files", "transfer_tasks", "pending_ops", "sync_events")
  }

  /**
   * Maps the DAO interface to the converter classes its implementation reports, so the runtime can
   * match the DAO to its converters.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(VaultDao::class, VaultDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set because no auto-migration specs exist, so the map passed to
   * createAutoMigrations has nothing to provide.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // The list is always empty, whatever specs are passed in, so no auto migration is offered for
    // any version step.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same DAO instance held by _vaultDao.
   */
  public override fun vaultDao(): VaultDao = _vaultDao.value
}
