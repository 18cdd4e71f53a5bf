/*
 * Implements the queue DAO over Room's connection API: each method prepares its SQL on a
 * connection supplied by performSuspending or createFlow, binds arguments by 1-based position,
 * steps the statement and closes it in a finally block. Reads first look up column indices by
 * name, then map each row to QueuedChange, checking nullable columns before reading them. Writes
 * run in a write transaction and report how many rows changed. The pending stream re-queries
 * whenever queued_change is written, so inserts and status updates made through this class reach
 * its collectors.
 */
package om.tikram.app.data.queue

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class QueuedChangeDao_Impl(
  __db: RoomDatabase,
) : QueuedChangeDao {
  /**
   * The database every method runs against; it supplies connections, transactions and table-change
   * tracking.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by insert; it holds the replacing insert SQL and the binding of
   * an entity's fields to its placeholders.
   */
  private val __insertAdapterOfQueuedChange: EntityInsertAdapter<QueuedChange>
  init {
    this.__db = __db
    this.__insertAdapterOfQueuedChange = object : EntityInsertAdapter<QueuedChange>() {
      // The column list order defines placeholder numbers 1 to 8, which bind must follow exactly;
      // INSERT OR REPLACE deletes any row with the same id before inserting.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `queued_change` (`id`,`kind`,`payload_json`,`client_at_millis`,`status`,`server_id`,`synced_at_millis`,`reason`) VALUES (?,?,?,?,?,?,?,?)"

      // Binds required fields directly and each nullable field through an explicit null branch,
      // since bindText and bindLong take non-null values.
      protected override fun bind(statement: SQLiteStatement, entity: QueuedChange) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.payloadJson)
        statement.bindLong(4, entity.clientAtMillis)
        statement.bindText(5, entity.status)
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpServerId)
        }
        val _tmpSyncedAtMillis: Long? = entity.syncedAtMillis
        if (_tmpSyncedAtMillis == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpSyncedAtMillis)
        }
        val _tmpReason: String? = entity.reason
        if (_tmpReason == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpReason)
        }
      }
    }
  }

  /**
   * Runs as a write inside a transaction; the adapter prepares, binds and executes the insert on
   * that connection.
   */
  public override suspend fun insert(change: QueuedChange): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfQueuedChange.insert(_connection, change)
  }

  /**
   * Emits the pending rows, oldest client time first, and emits again after each change to
   * queued_change, such as an insert, or a markSynced that drops a row from the result.
   */
  public override fun pending(): Flow<List<QueuedChange>> {
    val _sql: String = "SELECT * FROM queued_change WHERE status = 'PENDING' ORDER BY client_at_millis ASC"
    // Passing false runs the query block without a transaction; the array names the table whose
    // writes trigger a re-query.
    return createFlow(__db, false, arrayOf("queued_change")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally closes the statement even if a column lookup or a read throws.
      try {
        // Indices are found once per query by name, so a column missing from SELECT * throws here
        // rather than on every row.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfClientAtMillis: Int = getColumnIndexOrThrow(_stmt, "client_at_millis")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "server_id")
        val _columnIndexOfSyncedAtMillis: Int = getColumnIndexOrThrow(_stmt, "synced_at_millis")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _result: MutableList<QueuedChange> = mutableListOf()
        // step returns false once the rows are exhausted; with no pending rows the loop body never
        // runs and the result is an empty list.
        while (_stmt.step()) {
          val _item: QueuedChange
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpClientAtMillis: Long
          _tmpClientAtMillis = _stmt.getLong(_columnIndexOfClientAtMillis)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          // server_id, synced_at_millis and reason may hold NULL, so each is tested with isNull
          // first, because the getters return non-null types.
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpSyncedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAtMillis)) {
            _tmpSyncedAtMillis = null
          } else {
            _tmpSyncedAtMillis = _stmt.getLong(_columnIndexOfSyncedAtMillis)
          }
          val _tmpReason: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason)
          }
          // Arguments are positional in the constructor's order: id, kind, payload, client time,
          // status, server id, synced time, reason.
          _item = QueuedChange(_tmpId,_tmpKind,_tmpPayloadJson,_tmpClientAtMillis,_tmpStatus,_tmpServerId,_tmpSyncedAtMillis,_tmpReason)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query and mapping as pending, but read once: the list reflects the table at call time and
   * does not update afterwards.
   */
  public override suspend fun pendingNow(): List<QueuedChange> {
    val _sql: String = "SELECT * FROM queued_change WHERE status = 'PENDING' ORDER BY client_at_millis ASC"
    // The arguments true, false give a read-only connection and open no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfClientAtMillis: Int = getColumnIndexOrThrow(_stmt, "client_at_millis")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "server_id")
        val _columnIndexOfSyncedAtMillis: Int = getColumnIndexOrThrow(_stmt, "synced_at_millis")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _result: MutableList<QueuedChange> = mutableListOf()
        while (_stmt.step()) {
          val _item: QueuedChange
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpClientAtMillis: Long
          _tmpClientAtMillis = _stmt.getLong(_columnIndexOfClientAtMillis)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpSyncedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAtMillis)) {
            _tmpSyncedAtMillis = null
          } else {
            _tmpSyncedAtMillis = _stmt.getLong(_columnIndexOfSyncedAtMillis)
          }
          val _tmpReason: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason)
          }
          _item = QueuedChange(_tmpId,_tmpKind,_tmpPayloadJson,_tmpClientAtMillis,_tmpStatus,_tmpServerId,_tmpSyncedAtMillis,_tmpReason)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the row with the given id, or null if none exists.
   */
  public override suspend fun byId(id: String): QueuedChange? {
    val _sql: String = "SELECT * FROM queued_change WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfClientAtMillis: Int = getColumnIndexOrThrow(_stmt, "client_at_millis")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "server_id")
        val _columnIndexOfSyncedAtMillis: Int = getColumnIndexOrThrow(_stmt, "synced_at_millis")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _result: QueuedChange?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpClientAtMillis: Long
          _tmpClientAtMillis = _stmt.getLong(_columnIndexOfClientAtMillis)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpSyncedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAtMillis)) {
            _tmpSyncedAtMillis = null
          } else {
            _tmpSyncedAtMillis = _stmt.getLong(_columnIndexOfSyncedAtMillis)
          }
          val _tmpReason: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason)
          }
          _result = QueuedChange(_tmpId,_tmpKind,_tmpPayloadJson,_tmpClientAtMillis,_tmpStatus,_tmpServerId,_tmpSyncedAtMillis,_tmpReason)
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
   * Sets status SYNCED, stores serverId and clears reason for the row with this id, returning how
   * many rows changed: 1 on a match, 0 if the id is absent.
   */
  public override suspend fun markSynced(id: String, serverId: String?): Int {
    // synced_at_millis comes from SQLite's current time in whole seconds times 1000, so the
    // millisecond part is always zero: at 12.750 s after the epoch it stores 12000.
    val _sql: String = "UPDATE queued_change SET status = 'SYNCED', server_id = ?, reason = NULL, synced_at_millis = CAST(strftime('%s', 'now') AS INTEGER) * 1000 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // A null serverId binds SQL NULL, which clears any server id already stored on the row.
        if (serverId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, serverId)
        }
        // Placeholder 2 is the id in the WHERE clause; numbering follows the order of the question
        // marks in the SQL.
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        // Reads SQLite's count of rows changed by the UPDATE just stepped, on the same connection
        // inside the same transaction.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets status REJECTED with the given reason and a seconds-resolution timestamp; server_id is
   * not in the SET list and keeps its value. Returns the rows changed, 0 for an unknown id.
   */
  public override suspend fun markRejected(id: String, reason: String?): Int {
    val _sql: String = "UPDATE queued_change SET status = 'REJECTED', reason = ?, synced_at_millis = CAST(strftime('%s', 'now') AS INTEGER) * 1000 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        if (reason == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, reason)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are needed because every column maps directly to String or Long.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
