/*
 * Room's implementation of VaultDao, written in the form Room's processor generates for Kotlin,
 * since the build runs no annotation processor. Each query prepares its statement on a connection
 * the runtime hands out, binds the arguments in order and reads rows by column name. Flow queries
 * re-run whenever a listed table changes; the two merge methods run inside one transaction.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.Boolean
import kotlin.Int
import kotlin.Long
import kotlin.String
import kotlin.Unit
import kotlin.collections.List
import kotlin.collections.MutableList
import kotlin.collections.mutableListOf
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Takes the RoomDatabase it serves and builds one insert adapter per entity table up front. Every
 * query method below borrows a connection only for the length of its block. Each statement it
 * prepares is closed in a finally, so no statement or connection is held between calls.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class VaultDao_Impl(
  __db: RoomDatabase,
) : VaultDao {
  /**
   * The database that every performSuspending, performInTransactionSuspending and createFlow call
   * runs against. Apart from the four adapters, it is the only state the methods share.
   */
  private val __db: RoomDatabase

  /**
   * Holds the INSERT OR REPLACE text and the binder for cached_files, so upsertFiles reuses them
   * instead of building SQL on each call.
   */
  private val __insertAdapterOfCachedFileEntity: EntityInsertAdapter<CachedFileEntity>

  /**
   * Insert text and binder for transfer_tasks, used by upsertTransfer.
   */
  private val __insertAdapterOfTransferTaskEntity: EntityInsertAdapter<TransferTaskEntity>

  /**
   * Insert text and binder for pending_ops, used by upsertPendingOp.
   */
  private val __insertAdapterOfPendingOpEntity: EntityInsertAdapter<PendingOpEntity>

  /**
   * Insert text and binder for sync_events, used by insertSyncEvent.
   */
  private val __insertAdapterOfSyncEventEntity: EntityInsertAdapter<SyncEventEntity>
  /**
   * Each adapter pairs a column list with a bind order, and the n-th value bound must belong to
   * the n-th listed column. Changing one side without the other writes values into the wrong
   * columns with no error.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfCachedFileEntity = object : EntityInsertAdapter<CachedFileEntity>() {
      // With INSERT OR REPLACE, SQLite deletes a row that conflicts on a primary key or unique
      // constraint and then inserts the new one. Every column, including isFavorite and
      // lastOpenedAt, therefore takes the entity's value, so an upsert of a freshly fetched
      // listing overwrites those fields unless the caller carries them over.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `cached_files` (`path`,`name`,`parentPath`,`isDirectory`,`sizeBytes`,`sha`,`categoryName`,`extension`,`lastSyncedAt`,`localCachePath`,`isFavorite`,`lastOpenedAt`,`isChunked`,`chunkManifestPath`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 14 follow the column list one for one; for example, position 10 is
      // localCachePath. Adding or reordering a column means shifting every later index here and in
      // the query text together.
      protected override fun bind(statement: SQLiteStatement, entity: CachedFileEntity) {
        statement.bindText(1, entity.path)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.parentPath)
        // Booleans are stored as the integers 1 or 0, which is the form the row reader turns back
        // into a Boolean with "!= 0".
        val _tmp: Int = if (entity.isDirectory) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindLong(5, entity.sizeBytes)
        statement.bindText(6, entity.sha)
        statement.bindText(7, entity.categoryName)
        statement.bindText(8, entity.extension)
        statement.bindLong(9, entity.lastSyncedAt)
        // A null cache path is bound as SQL NULL rather than as text, so the reader's isNull check
        // restores it as null.
        val _tmpLocalCachePath: String? = entity.localCachePath
        if (_tmpLocalCachePath == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpLocalCachePath)
        }
        val _tmp_1: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
        statement.bindLong(12, entity.lastOpenedAt)
        // isChunked uses the same 1/0 encoding as isDirectory and isFavorite.
        val _tmp_2: Int = if (entity.isChunked) 1 else 0
        statement.bindLong(13, _tmp_2.toLong())
        val _tmpChunkManifestPath: String? = entity.chunkManifestPath
        if (_tmpChunkManifestPath == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpChunkManifestPath)
        }
      }
    }
    // The transfer_tasks adapter binds 16 columns to 16 placeholders, and the caller supplies id
    // as text. If id is the table's key, upserting a task with an existing id replaces the whole
    // row, and the progress fields reset to whatever the entity carries.
    this.__insertAdapterOfTransferTaskEntity = object : EntityInsertAdapter<TransferTaskEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `transfer_tasks` (`id`,`direction`,`remotePath`,`fileName`,`localUriOrPath`,`destinationUri`,`totalBytes`,`transferredBytes`,`speedBytesPerSec`,`status`,`errorMessage`,`expectedSha`,`sha256Hex`,`chunkStateJson`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TransferTaskEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.direction)
        statement.bindText(3, entity.remotePath)
        statement.bindText(4, entity.fileName)
        statement.bindText(5, entity.localUriOrPath)
        // Five of the sixteen values are nullable: destinationUri, errorMessage, expectedSha,
        // sha256Hex and chunkStateJson. Each takes the same null-or-text branch, and the row
        // reader restores them with matching isNull checks.
        val _tmpDestinationUri: String? = entity.destinationUri
        if (_tmpDestinationUri == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpDestinationUri)
        }
        statement.bindLong(7, entity.totalBytes)
        statement.bindLong(8, entity.transferredBytes)
        statement.bindLong(9, entity.speedBytesPerSec)
        statement.bindText(10, entity.status)
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpErrorMessage)
        }
        val _tmpExpectedSha: String? = entity.expectedSha
        if (_tmpExpectedSha == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpExpectedSha)
        }
        val _tmpSha256Hex: String? = entity.sha256Hex
        if (_tmpSha256Hex == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpSha256Hex)
        }
        val _tmpChunkStateJson: String? = entity.chunkStateJson
        if (_tmpChunkStateJson == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpChunkStateJson)
        }
        // Both timestamps come from the entity and nothing here stamps the current time, so a
        // replace also overwrites createdAt with the entity's value.
        statement.bindLong(15, entity.createdAt)
        statement.bindLong(16, entity.updatedAt)
      }
    }
    // The pending_ops adapter binds nine columns in the listed order. Four of them are nullable:
    // targetPath, payloadCachePath, expectedSha and errorMessage.
    this.__insertAdapterOfPendingOpEntity = object : EntityInsertAdapter<PendingOpEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `pending_ops` (`id`,`opType`,`sourcePath`,`targetPath`,`payloadCachePath`,`expectedSha`,`status`,`errorMessage`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PendingOpEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.opType)
        statement.bindText(3, entity.sourcePath)
        val _tmpTargetPath: String? = entity.targetPath
        if (_tmpTargetPath == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpTargetPath)
        }
        val _tmpPayloadCachePath: String? = entity.payloadCachePath
        if (_tmpPayloadCachePath == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpPayloadCachePath)
        }
        val _tmpExpectedSha: String? = entity.expectedSha
        if (_tmpExpectedSha == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpExpectedSha)
        }
        // status is not nullable but sits at position 7, between nullable fields; the index order
        // mirrors only the column list.
        statement.bindText(7, entity.status)
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpErrorMessage)
        }
        statement.bindLong(9, entity.createdAt)
      }
    }
    // nullif(?, 0) turns a bound id of 0 into NULL. If id is an integer primary key, SQLite then
    // assigns the next rowid, so an event built with id 0 gets a fresh id, while a non-zero id
    // replaces the row that has that id.
    this.__insertAdapterOfSyncEventEntity = object : EntityInsertAdapter<SyncEventEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `sync_events` (`id`,`timestamp`,`status`,`message`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncEventEntity) {
        // id is bound as a plain long, so the 0-to-NULL switch in the SQL text is the only place a
        // new id can come from.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.timestamp)
        statement.bindText(3, entity.status)
        statement.bindText(4, entity.message)
      }
    }
  }

  /**
   * The false, true arguments request a writable connection inside a transaction. Every item is
   * inserted under that one transaction, so an exception on any item rolls back the whole batch.
   * An empty list writes nothing.
   */
  public override suspend fun upsertFiles(items: List<CachedFileEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedFileEntity.insert(_connection, items)
  }

  /**
   * A single-row upsert in the same writable transaction mode, so Flows over transfer_tasks see
   * the row only after it commits.
   */
  public override suspend fun upsertTransfer(task: TransferTaskEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTransferTaskEntity.insert(_connection, task)
  }

  /**
   * Single pending op upsert. A conflicting row is replaced entirely, including its status and
   * errorMessage.
   */
  public override suspend fun upsertPendingOp(op: PendingOpEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingOpEntity.insert(_connection, op)
  }

  /**
   * Appends one history row. Passing id 0 lets the database pick the key, as the insert text above
   * shows.
   */
  public override suspend fun insertSyncEvent(event: SyncEventEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSyncEventEntity.insert(_connection, event)
  }

  /**
   * Runs the interface's own body for this method inside one transaction through
   * performInTransactionSuspending. Every write that body makes through this DAO commits or rolls
   * back together, so observers of cached_files never see a half-replaced directory.
   */
  public override suspend fun replaceDirectoryContents(parentPath: String, items: List<CachedFileEntity>): Unit = performInTransactionSuspending(__db) {
    super@VaultDao_Impl.replaceDirectoryContents(parentPath, items)
  }

  /**
   * Wraps the whole-tree replacement the same way, so clearing and refilling the table form a
   * single unit.
   */
  public override suspend fun replaceAllTree(items: List<CachedFileEntity>): Unit = performInTransactionSuspending(__db) {
    super@VaultDao_Impl.replaceAllTree(items)
  }

  /**
   * Emits the children of parentPath and re-queries whenever cached_files is written. The false
   * passed to createFlow means the read is not wrapped in a transaction.
   */
  public override fun observeDirectory(parentPath: String): Flow<List<CachedFileEntity>> {
    // isDirectory DESC puts directories (1) ahead of files (0), then name ASC sorts under SQLite's
    // default binary collation, which is case-sensitive. For example, "Zeta" comes before "alpha"
    // because uppercase ASCII codes are lower.
    val _sql: String = "SELECT * FROM cached_files WHERE parentPath = ? ORDER BY isDirectory DESC, name ASC"
    return createFlow(__db, false, arrayOf("cached_files")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // parentPath must match exactly. A trailing slash or a different letter case finds no rows
        // and yields an empty list, not an error.
        _stmt.bindText(_argIndex, parentPath)
        val _result: MutableList<CachedFileEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataLocalCachedFileEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The true, false arguments request a read-only connection without a transaction. LIMIT 1 plus a
   * single step returns the first match, or null when no row has that path.
   */
  public override suspend fun getFileByPath(path: String): CachedFileEntity? {
    val _sql: String = "SELECT * FROM cached_files WHERE path = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, path)
        val _result: CachedFileEntity?
        if (_stmt.step()) {
          _result = __entityStatementConverter_comExampleDataLocalCachedFileEntity(_stmt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-time read of every cached row, in the same directories-first, name-ascending order as
   * observeDirectory.
   */
  public override suspend fun getAllFilesSnapshot(): List<CachedFileEntity> {
    val _sql: String = "SELECT * FROM cached_files ORDER BY isDirectory DESC, name ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<CachedFileEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataLocalCachedFileEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The Flow form of the full listing. Any write to cached_files, even to an unrelated row,
   * re-runs the full scan and emits a new list.
   */
  public override fun observeAllFiles(): Flow<List<CachedFileEntity>> {
    val _sql: String = "SELECT * FROM cached_files ORDER BY isDirectory DESC, name ASC"
    return createFlow(__db, false, arrayOf("cached_files")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<CachedFileEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataLocalCachedFileEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * There is no ORDER BY, so the rows come back in whatever order SQLite returns them, and callers
   * cannot rely on any order.
   */
  public override suspend fun getDirectorySnapshot(parentPath: String): List<CachedFileEntity> {
    val _sql: String = "SELECT * FROM cached_files WHERE parentPath = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, parentPath)
        val _result: MutableList<CachedFileEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataLocalCachedFileEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun searchFiles(query: String): Flow<List<CachedFileEntity>> {
    // The same text is bound twice, at 1 for name and at 2 for path, with % on both sides, so it
    // matches anywhere in either column. SQLite's LIKE ignores ASCII case: "rep" matches both
    // "Report.pdf" and "/Reports/x". An empty query becomes '%%' and matches every row. A % or _
    // in the query acts as a wildcard, since nothing escapes it.
    val _sql: String = "SELECT * FROM cached_files WHERE name LIKE '%' || ? || '%' OR path LIKE '%' || ? || '%' ORDER BY isDirectory DESC, name ASC"
    return createFlow(__db, false, arrayOf("cached_files")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        val _result: MutableList<CachedFileEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataLocalCachedFileEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The filter relies on favorites being stored as exactly 1, the value written by the insert
   * adapter and by both setFavorite methods.
   */
  public override fun observeFavorites(): Flow<List<CachedFileEntity>> {
    val _sql: String = "SELECT * FROM cached_files WHERE isFavorite = 1 ORDER BY isDirectory DESC, name ASC"
    return createFlow(__db, false, arrayOf("cached_files")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<CachedFileEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataLocalCachedFileEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Updates one flag by exact path, in the same writable transaction mode as the upserts. An
   * unknown path changes no row and raises nothing.
   */
  public override suspend fun setFavorite(path: String, isFavorite: Boolean) {
    val _sql: String = "UPDATE cached_files SET isFavorite = ? WHERE path = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (isFavorite) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, path)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setFavoritesBulk(paths: List<String>, isFavorite: Boolean) {
    // The SQL is built on every call because the number of placeholders depends on paths.size.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE cached_files SET isFavorite = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE path IN (")
    val _inputSize: Int = paths.size
    // appendPlaceholders writes one comma-separated ? per path. For three paths the text becomes
    // "UPDATE cached_files SET isFavorite = ? WHERE path IN (?,?,?)". An empty list leaves "IN
    // ()", which SQLite accepts and which matches no row.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (isFavorite) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        // The flag takes index 1, so the paths start at 2; for three paths they land at 2, 3 and
        // 4, matching the placeholders built above. A list longer than SQLite's limit on bound
        // parameters makes the prepare call fail before anything is written.
        _argIndex = 2
        for (_item: String in paths) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateLocalCachePath(
    path: String,
    localPath: String?,
    timestamp: Long,
  ) {
    // Sets or clears the location of the local copy and stamps lastSyncedAt in a single statement,
    // so the two never disagree.
    val _sql: String = "UPDATE cached_files SET localCachePath = ?, lastSyncedAt = ? WHERE path = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A null localPath is bound as NULL, which clears the stored cache path while still
        // writing the new timestamp.
        if (localPath == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, localPath)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 3
        _stmt.bindText(_argIndex, path)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes the open time that both recent-file queries sort by. A value of 0 makes the file count
   * as never opened in both of them.
   */
  public override suspend fun markFileOpened(path: String, openedAt: Long) {
    val _sql: String = "UPDATE cached_files SET lastOpenedAt = ? WHERE path = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, openedAt)
        _argIndex = 2
        _stmt.bindText(_argIndex, path)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeRecentlyOpenedFiles(limit: Int): Flow<List<CachedFileEntity>> {
    // Returns only files (isDirectory = 0) with a non-zero open time, newest first. The limit is
    // bound as a number: in SQLite a negative LIMIT means no upper bound, and 0 returns no rows.
    val _sql: String = "SELECT * FROM cached_files WHERE isDirectory = 0 AND lastOpenedAt > 0 ORDER BY lastOpenedAt DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("cached_files")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<CachedFileEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataLocalCachedFileEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeRecentFiles(limit: Int): Flow<List<CachedFileEntity>> {
    // Includes every file plus any directory that has been opened. The sort key is lastOpenedAt
    // when it is non-zero, otherwise lastSyncedAt. For example, a file opened at 500 and a
    // never-opened file synced at 700 sort as 700 then 500, so the never-opened file comes first.
    val _sql: String = "SELECT * FROM cached_files WHERE isDirectory = 0 OR lastOpenedAt > 0 ORDER BY COALESCE(NULLIF(lastOpenedAt, 0), lastSyncedAt) DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("cached_files")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<CachedFileEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataLocalCachedFileEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeQuickFolders(limit: Int): Flow<List<CachedFileEntity>> {
    // Returns directories only. NULLIF followed by COALESCE maps a zero lastSyncedAt back to 0, so
    // the key equals lastSyncedAt, and folders with equal keys (for example, all 0) fall back to
    // name order.
    val _sql: String = "SELECT * FROM cached_files WHERE isDirectory = 1 ORDER BY COALESCE(NULLIF(lastSyncedAt, 0), 0) DESC, name ASC LIMIT ?"
    return createFlow(__db, false, arrayOf("cached_files")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<CachedFileEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataLocalCachedFileEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the direct children of parentPath. Deeper descendants keep their rows, because
   * their parentPath is a different value.
   */
  public override suspend fun clearDirectory(parentPath: String) {
    val _sql: String = "DELETE FROM cached_files WHERE parentPath = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, parentPath)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deletePathRecursive(path: String, prefix: String) {
    // Deletes the row at path plus every row whose path starts with prefix followed by a slash.
    // With both set to "/docs", the rows "/docs", "/docs/a" and "/docs/a/b" go, but "/docsX"
    // stays. This LIKE ignores ASCII case and treats a % or _ inside prefix as a wildcard.
    val _sql: String = "DELETE FROM cached_files WHERE path = ? OR path LIKE ? || '/%'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, path)
        _argIndex = 2
        _stmt.bindText(_argIndex, prefix)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties cached_files in one statement, after which every Flow on that table emits an empty
   * list.
   */
  public override suspend fun clearAllFiles() {
    val _sql: String = "DELETE FROM cached_files"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeTransfers(): Flow<List<TransferTaskEntity>> {
    // Lists all tasks with the most recently updated first, so each progress update moves its task
    // to the top.
    val _sql: String = "SELECT * FROM transfer_tasks ORDER BY updatedAt DESC"
    return createFlow(__db, false, arrayOf("transfer_tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<TransferTaskEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataLocalTransferTaskEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeActiveTransferCount(): Flow<Int> {
    // Statuses are compared as exact text under binary collation, so "running" in lowercase would
    // not be counted. COUNT(*) returns one row even when nothing matches, and that row holds 0.
    val _sql: String = "SELECT COUNT(*) FROM transfer_tasks WHERE status = 'RUNNING' OR status = 'QUEUED'"
    return createFlow(__db, false, arrayOf("transfer_tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // Reads the count from column 0 and narrows it from Long to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a task by exact id on a read-only connection and returns null when no row has it.
   */
  public override suspend fun getTransferById(id: String): TransferTaskEntity? {
    val _sql: String = "SELECT * FROM transfer_tasks WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _result: TransferTaskEntity?
        if (_stmt.step()) {
          _result = __entityStatementConverter_comExampleDataLocalTransferTaskEntity(_stmt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getRetryableTransfers(): List<TransferTaskEntity> {
    // Selects the same RUNNING-or-QUEUED rows that observeActiveTransferCount counts. There is no
    // ORDER BY, so their order is unspecified.
    val _sql: String = "SELECT * FROM transfer_tasks WHERE status = 'RUNNING' OR status = 'QUEUED'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<TransferTaskEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataLocalTransferTaskEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearFinishedTransfers() {
    // Removes only COMPLETED and FAILED rows. RUNNING, QUEUED and any other status stay in the
    // table.
    val _sql: String = "DELETE FROM transfer_tasks WHERE status = 'COMPLETED' OR status = 'FAILED'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Drops every task regardless of status, including ones that are RUNNING or QUEUED.
   */
  public override suspend fun clearAllTransfers() {
    val _sql: String = "DELETE FROM transfer_tasks"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateTransferProgress(
    id: String,
    transferred: Long,
    total: Long,
    speedBytesPerSec: Long,
    status: String,
    error: String?,
    sha256Hex: String?,
    updatedAt: Long,
  ) {
    // Overwrites progress, totals, speed, status and errorMessage unconditionally. sha256Hex goes
    // through COALESCE instead: a null argument keeps the stored hash, and a non-null one replaces
    // it.
    val _sql: String = "UPDATE transfer_tasks SET transferredBytes = ?, totalBytes = ?, speedBytesPerSec = ?, status = ?, errorMessage = ?, sha256Hex = COALESCE(?, sha256Hex), updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, transferred)
        _argIndex = 2
        _stmt.bindLong(_argIndex, total)
        _argIndex = 3
        _stmt.bindLong(_argIndex, speedBytesPerSec)
        _argIndex = 4
        _stmt.bindText(_argIndex, status)
        _argIndex = 5
        // A missing error is bound as NULL, which erases any earlier error text, because
        // errorMessage has no COALESCE.
        if (error == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, error)
        }
        _argIndex = 6
        // A NULL here reaches COALESCE(?, sha256Hex) and leaves the stored hash unchanged.
        if (sha256Hex == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, sha256Hex)
        }
        _argIndex = 7
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 8
        // id is the last placeholder because the WHERE clause follows the SET list. An id with no
        // row updates nothing.
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateTransferChunkState(
    id: String,
    chunkStateJson: String,
    updatedAt: Long,
  ) {
    // Replaces the stored chunk state text as a whole; the JSON is neither parsed nor merged here.
    val _sql: String = "UPDATE transfer_tasks SET chunkStateJson = ?, updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chunkStateJson)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateTransferDestination(
    id: String,
    fileName: String,
    localUriOrPath: String?,
    destinationUri: String?,
    updatedAt: Long,
  ) {
    // Rewrites the name and both locations in one statement. A null argument is stored as NULL, so
    // it clears the earlier value rather than keeping it.
    val _sql: String = "UPDATE transfer_tasks SET fileName = ?, localUriOrPath = ?, destinationUri = ?, updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, fileName)
        _argIndex = 2
        if (localUriOrPath == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, localUriOrPath)
        }
        _argIndex = 3
        if (destinationUri == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, destinationUri)
        }
        _argIndex = 4
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 5
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observePendingOps(): Flow<List<PendingOpEntity>> {
    // Lists operations oldest first by createdAt, so consumers see them in the order they were
    // queued. Rows with equal createdAt have no defined order between them.
    val _sql: String = "SELECT * FROM pending_ops ORDER BY createdAt ASC"
    return createFlow(__db, false, arrayOf("pending_ops")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<PendingOpEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataLocalPendingOpEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-time read with the same oldest-first order as observePendingOps.
   */
  public override suspend fun getPendingOpsSnapshot(): List<PendingOpEntity> {
    val _sql: String = "SELECT * FROM pending_ops ORDER BY createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<PendingOpEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataLocalPendingOpEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes one operation by id; a missing id changes nothing.
   */
  public override suspend fun deletePendingOp(id: String) {
    val _sql: String = "DELETE FROM pending_ops WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties the operation queue, whatever each row's status.
   */
  public override suspend fun clearPendingOps() {
    val _sql: String = "DELETE FROM pending_ops"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeSyncEvents(): Flow<List<SyncEventEntity>> {
    // Lists events newest first. The Flow re-runs only on writes to sync_events, not on writes to
    // the other tables.
    val _sql: String = "SELECT * FROM sync_events ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("sync_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<SyncEventEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataLocalSyncEventEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes all event history in one statement.
   */
  public override suspend fun clearSyncEvents() {
    val _sql: String = "DELETE FROM sync_events"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds each column by name rather than by position, so it works with SELECT * whatever the
   * column order, and a missing column makes getColumnIndexOrThrow throw. The name lookups repeat
   * for every row, because the method is called once per step.
   */
  private fun __entityStatementConverter_comExampleDataLocalCachedFileEntity(statement: SQLiteStatement): CachedFileEntity {
    val _entity: CachedFileEntity
    val _columnIndexOfPath: Int = getColumnIndexOrThrow(statement, "path")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(statement, "name")
    val _columnIndexOfParentPath: Int = getColumnIndexOrThrow(statement, "parentPath")
    val _columnIndexOfIsDirectory: Int = getColumnIndexOrThrow(statement, "isDirectory")
    val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(statement, "sizeBytes")
    val _columnIndexOfSha: Int = getColumnIndexOrThrow(statement, "sha")
    val _columnIndexOfCategoryName: Int = getColumnIndexOrThrow(statement, "categoryName")
    val _columnIndexOfExtension: Int = getColumnIndexOrThrow(statement, "extension")
    val _columnIndexOfLastSyncedAt: Int = getColumnIndexOrThrow(statement, "lastSyncedAt")
    val _columnIndexOfLocalCachePath: Int = getColumnIndexOrThrow(statement, "localCachePath")
    val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(statement, "isFavorite")
    val _columnIndexOfLastOpenedAt: Int = getColumnIndexOrThrow(statement, "lastOpenedAt")
    val _columnIndexOfIsChunked: Int = getColumnIndexOrThrow(statement, "isChunked")
    val _columnIndexOfChunkManifestPath: Int = getColumnIndexOrThrow(statement, "chunkManifestPath")
    val _tmpPath: String
    _tmpPath = statement.getText(_columnIndexOfPath)
    val _tmpName: String
    _tmpName = statement.getText(_columnIndexOfName)
    val _tmpParentPath: String
    _tmpParentPath = statement.getText(_columnIndexOfParentPath)
    val _tmpIsDirectory: Boolean
    val _tmp: Int
    _tmp = statement.getLong(_columnIndexOfIsDirectory).toInt()
    // Any non-zero integer reads as true, not just 1.
    _tmpIsDirectory = _tmp != 0
    val _tmpSizeBytes: Long
    _tmpSizeBytes = statement.getLong(_columnIndexOfSizeBytes)
    val _tmpSha: String
    _tmpSha = statement.getText(_columnIndexOfSha)
    val _tmpCategoryName: String
    _tmpCategoryName = statement.getText(_columnIndexOfCategoryName)
    val _tmpExtension: String
    _tmpExtension = statement.getText(_columnIndexOfExtension)
    val _tmpLastSyncedAt: Long
    _tmpLastSyncedAt = statement.getLong(_columnIndexOfLastSyncedAt)
    val _tmpLocalCachePath: String?
    if (statement.isNull(_columnIndexOfLocalCachePath)) {
      _tmpLocalCachePath = null
    } else {
      _tmpLocalCachePath = statement.getText(_columnIndexOfLocalCachePath)
    }
    val _tmpIsFavorite: Boolean
    val _tmp_1: Int
    _tmp_1 = statement.getLong(_columnIndexOfIsFavorite).toInt()
    _tmpIsFavorite = _tmp_1 != 0
    val _tmpLastOpenedAt: Long
    _tmpLastOpenedAt = statement.getLong(_columnIndexOfLastOpenedAt)
    val _tmpIsChunked: Boolean
    val _tmp_2: Int
    _tmp_2 = statement.getLong(_columnIndexOfIsChunked).toInt()
    _tmpIsChunked = _tmp_2 != 0
    val _tmpChunkManifestPath: String?
    if (statement.isNull(_columnIndexOfChunkManifestPath)) {
      _tmpChunkManifestPath = null
    } else {
      _tmpChunkManifestPath = statement.getText(_columnIndexOfChunkManifestPath)
    }
    // The values are passed by position, so they must follow the order of CachedFileEntity's
    // constructor parameters.
    _entity = CachedFileEntity(_tmpPath,_tmpName,_tmpParentPath,_tmpIsDirectory,_tmpSizeBytes,_tmpSha,_tmpCategoryName,_tmpExtension,_tmpLastSyncedAt,_tmpLocalCachePath,_tmpIsFavorite,_tmpLastOpenedAt,_tmpIsChunked,_tmpChunkManifestPath)
    return _entity
  }

  /**
   * Reads a transfer_tasks row by column name. The five nullable columns go through isNull checks,
   * and the rest are read directly.
   */
  private fun __entityStatementConverter_comExampleDataLocalTransferTaskEntity(statement: SQLiteStatement): TransferTaskEntity {
    val _entity: TransferTaskEntity
    val _columnIndexOfId: Int = getColumnIndexOrThrow(statement, "id")
    val _columnIndexOfDirection: Int = getColumnIndexOrThrow(statement, "direction")
    val _columnIndexOfRemotePath: Int = getColumnIndexOrThrow(statement, "remotePath")
    val _columnIndexOfFileName: Int = getColumnIndexOrThrow(statement, "fileName")
    val _columnIndexOfLocalUriOrPath: Int = getColumnIndexOrThrow(statement, "localUriOrPath")
    val _columnIndexOfDestinationUri: Int = getColumnIndexOrThrow(statement, "destinationUri")
    val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(statement, "totalBytes")
    val _columnIndexOfTransferredBytes: Int = getColumnIndexOrThrow(statement, "transferredBytes")
    val _columnIndexOfSpeedBytesPerSec: Int = getColumnIndexOrThrow(statement, "speedBytesPerSec")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(statement, "status")
    val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(statement, "errorMessage")
    val _columnIndexOfExpectedSha: Int = getColumnIndexOrThrow(statement, "expectedSha")
    val _columnIndexOfSha256Hex: Int = getColumnIndexOrThrow(statement, "sha256Hex")
    val _columnIndexOfChunkStateJson: Int = getColumnIndexOrThrow(statement, "chunkStateJson")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(statement, "createdAt")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(statement, "updatedAt")
    val _tmpId: String
    _tmpId = statement.getText(_columnIndexOfId)
    val _tmpDirection: String
    _tmpDirection = statement.getText(_columnIndexOfDirection)
    val _tmpRemotePath: String
    _tmpRemotePath = statement.getText(_columnIndexOfRemotePath)
    val _tmpFileName: String
    _tmpFileName = statement.getText(_columnIndexOfFileName)
    val _tmpLocalUriOrPath: String
    _tmpLocalUriOrPath = statement.getText(_columnIndexOfLocalUriOrPath)
    val _tmpDestinationUri: String?
    if (statement.isNull(_columnIndexOfDestinationUri)) {
      _tmpDestinationUri = null
    } else {
      _tmpDestinationUri = statement.getText(_columnIndexOfDestinationUri)
    }
    val _tmpTotalBytes: Long
    _tmpTotalBytes = statement.getLong(_columnIndexOfTotalBytes)
    val _tmpTransferredBytes: Long
    _tmpTransferredBytes = statement.getLong(_columnIndexOfTransferredBytes)
    val _tmpSpeedBytesPerSec: Long
    _tmpSpeedBytesPerSec = statement.getLong(_columnIndexOfSpeedBytesPerSec)
    val _tmpStatus: String
    _tmpStatus = statement.getText(_columnIndexOfStatus)
    val _tmpErrorMessage: String?
    if (statement.isNull(_columnIndexOfErrorMessage)) {
      _tmpErrorMessage = null
    } else {
      _tmpErrorMessage = statement.getText(_columnIndexOfErrorMessage)
    }
    val _tmpExpectedSha: String?
    if (statement.isNull(_columnIndexOfExpectedSha)) {
      _tmpExpectedSha = null
    } else {
      _tmpExpectedSha = statement.getText(_columnIndexOfExpectedSha)
    }
    val _tmpSha256Hex: String?
    if (statement.isNull(_columnIndexOfSha256Hex)) {
      _tmpSha256Hex = null
    } else {
      _tmpSha256Hex = statement.getText(_columnIndexOfSha256Hex)
    }
    val _tmpChunkStateJson: String?
    if (statement.isNull(_columnIndexOfChunkStateJson)) {
      _tmpChunkStateJson = null
    } else {
      _tmpChunkStateJson = statement.getText(_columnIndexOfChunkStateJson)
    }
    val _tmpCreatedAt: Long
    _tmpCreatedAt = statement.getLong(_columnIndexOfCreatedAt)
    val _tmpUpdatedAt: Long
    _tmpUpdatedAt = statement.getLong(_columnIndexOfUpdatedAt)
    _entity = TransferTaskEntity(_tmpId,_tmpDirection,_tmpRemotePath,_tmpFileName,_tmpLocalUriOrPath,_tmpDestinationUri,_tmpTotalBytes,_tmpTransferredBytes,_tmpSpeedBytesPerSec,_tmpStatus,_tmpErrorMessage,_tmpExpectedSha,_tmpSha256Hex,_tmpChunkStateJson,_tmpCreatedAt,_tmpUpdatedAt)
    return _entity
  }

  private fun __entityStatementConverter_comExampleDataLocalPendingOpEntity(statement: SQLiteStatement): PendingOpEntity {
    val _entity: PendingOpEntity
    val _columnIndexOfId: Int = getColumnIndexOrThrow(statement, "id")
    val _columnIndexOfOpType: Int = getColumnIndexOrThrow(statement, "opType")
    val _columnIndexOfSourcePath: Int = getColumnIndexOrThrow(statement, "sourcePath")
    val _columnIndexOfTargetPath: Int = getColumnIndexOrThrow(statement, "targetPath")
    val _columnIndexOfPayloadCachePath: Int = getColumnIndexOrThrow(statement, "payloadCachePath")
    val _columnIndexOfExpectedSha: Int = getColumnIndexOrThrow(statement, "expectedSha")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(statement, "status")
    val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(statement, "errorMessage")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(statement, "createdAt")
    val _tmpId: String
    _tmpId = statement.getText(_columnIndexOfId)
    val _tmpOpType: String
    _tmpOpType = statement.getText(_columnIndexOfOpType)
    val _tmpSourcePath: String
    _tmpSourcePath = statement.getText(_columnIndexOfSourcePath)
    val _tmpTargetPath: String?
    if (statement.isNull(_columnIndexOfTargetPath)) {
      _tmpTargetPath = null
    } else {
      _tmpTargetPath = statement.getText(_columnIndexOfTargetPath)
    }
    val _tmpPayloadCachePath: String?
    if (statement.isNull(_columnIndexOfPayloadCachePath)) {
      _tmpPayloadCachePath = null
    } else {
      _tmpPayloadCachePath = statement.getText(_columnIndexOfPayloadCachePath)
    }
    val _tmpExpectedSha: String?
    if (statement.isNull(_columnIndexOfExpectedSha)) {
      _tmpExpectedSha = null
    } else {
      _tmpExpectedSha = statement.getText(_columnIndexOfExpectedSha)
    }
    val _tmpStatus: String
    _tmpStatus = statement.getText(_columnIndexOfStatus)
    val _tmpErrorMessage: String?
    if (statement.isNull(_columnIndexOfErrorMessage)) {
      _tmpErrorMessage = null
    } else {
      _tmpErrorMessage = statement.getText(_columnIndexOfErrorMessage)
    }
    val _tmpCreatedAt: Long
    _tmpCreatedAt = statement.getLong(_columnIndexOfCreatedAt)
    // The values are passed by position, in PendingOpEntity's constructor order.
    _entity = PendingOpEntity(_tmpId,_tmpOpType,_tmpSourcePath,_tmpTargetPath,_tmpPayloadCachePath,_tmpExpectedSha,_tmpStatus,_tmpErrorMessage,_tmpCreatedAt)
    return _entity
  }

  /**
   * Reads a sync_events row. All four columns are read without null checks.
   */
  private fun __entityStatementConverter_comExampleDataLocalSyncEventEntity(statement: SQLiteStatement): SyncEventEntity {
    val _entity: SyncEventEntity
    val _columnIndexOfId: Int = getColumnIndexOrThrow(statement, "id")
    val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(statement, "timestamp")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(statement, "status")
    val _columnIndexOfMessage: Int = getColumnIndexOrThrow(statement, "message")
    val _tmpId: Long
    // If id is an integer primary key, a row inserted with id 0 comes back here with the value
    // SQLite assigned, not 0.
    _tmpId = statement.getLong(_columnIndexOfId)
    val _tmpTimestamp: Long
    _tmpTimestamp = statement.getLong(_columnIndexOfTimestamp)
    val _tmpStatus: String
    _tmpStatus = statement.getText(_columnIndexOfStatus)
    val _tmpMessage: String
    _tmpMessage = statement.getText(_columnIndexOfMessage)
    _entity = SyncEventEntity(_tmpId,_tmpTimestamp,_tmpStatus,_tmpMessage)
    return _entity
  }

  public companion object {
    /**
     * Returns no converter classes, because every column in this DAO is bound and read directly as
     * text or integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
