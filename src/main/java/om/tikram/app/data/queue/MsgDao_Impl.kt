/*
 * Stores per-device messaging state, an outgoing queue and an incoming buffer in three SQLite
 * tables through Room. Each insert binds an entity into a prepared statement through one of three
 * insert adapters. Every write runs as a blocking call inside a write transaction on the shared
 * database. Reads run blocking and read-only, find columns by name, map them to row objects, and
 * return null or an empty list when nothing matches. The compound operations call the parent
 * implementation inside one write transaction, so all of their steps commit or roll back together.
 */
package om.tikram.app.`data`.queue

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class MsgDao_Impl(
  __db: RoomDatabase,
) : MsgDao() {
  private val __db: RoomDatabase

  /**
   * Upserts a state row: with INSERT OR REPLACE, SQLite deletes any row that conflicts on a unique
   * key and inserts the new one, so every column is overwritten, nulls included.
   */
  private val __insertAdapterOfMsgStateRow: EntityInsertAdapter<MsgStateRow>

  /**
   * Plain insert that throws on any uniqueness conflict instead of overwriting, so an existing
   * outbox entry is never silently replaced.
   */
  private val __insertAdapterOfMsgOutboxRow: EntityInsertAdapter<MsgOutboxRow>

  /**
   * The inbox key is (device_id, seq), so inserting a frame for a pair already stored replaces the
   * old frame, and a repeated delivery leaves one row.
   */
  private val __insertAdapterOfMsgInboxRow: EntityInsertAdapter<MsgInboxRow>

  init {
    this.__db = __db
    this.__insertAdapterOfMsgStateRow = object : EntityInsertAdapter<MsgStateRow>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `msg_state` (`device_id`,`next_seq`,`peer_ack`,`cursor`,`pending_sign_out_seq`,`sign_out_confirmed`,`sign_out_failed`,`signing_spk`) VALUES (?,?,?,?,?,?,?,?)"

      // Parameter positions 1 to 8 follow the column list in the query above, so changing one
      // requires changing the other.
      protected override fun bind(statement: SQLiteStatement, entity: MsgStateRow) {
        statement.bindText(1, entity.deviceId)
        statement.bindLong(2, entity.nextSeq)
        statement.bindLong(3, entity.peerAck)
        statement.bindLong(4, entity.cursor)
        // A null pending sequence is stored as SQL NULL rather than zero, so state() can tell
        // "none pending" apart from sequence 0.
        val _tmp: Long? = entity.pendingSignOutSeq
        if (_tmp == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmp)
        }
        // Booleans are stored as integer 1 or 0; when read back, any nonzero value counts as true.
        val _tmp_1: Int = if (entity.signOutConfirmed) 1 else 0
        statement.bindLong(6, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.signOutFailed) 1 else 0
        statement.bindLong(7, _tmp_2.toLong())
        // A missing signing key is bound as NULL, which state() turns back into null instead of an
        // empty array.
        val _tmp_3: ByteArray? = entity.signingSpk
        if (_tmp_3 == null) {
          statement.bindNull(8)
        } else {
          statement.bindBlob(8, _tmp_3)
        }
      }
    }
    this.__insertAdapterOfMsgOutboxRow = object : EntityInsertAdapter<MsgOutboxRow>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `msg_outbox` (`device_id`,`seq`,`op_key`,`frame`,`sync`,`created_at`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MsgOutboxRow) {
        statement.bindText(1, entity.deviceId)
        statement.bindLong(2, entity.seq)
        statement.bindText(3, entity.opKey)
        statement.bindBlob(4, entity.frame)
        // Stored as 1 or 0; outboxAfter() reads any nonzero value as true.
        val _tmp: Int = if (entity.sync) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindLong(6, entity.createdAt)
      }
    }
    this.__insertAdapterOfMsgInboxRow = object : EntityInsertAdapter<MsgInboxRow>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `msg_inbox` (`device_id`,`seq`,`frame`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MsgInboxRow) {
        statement.bindText(1, entity.deviceId)
        statement.bindLong(2, entity.seq)
        statement.bindBlob(3, entity.frame)
      }
    }
  }

  /**
   * Blocking and writable, wrapped in a transaction; it returns only once the row is committed.
   */
  public override fun putState(state: MsgStateRow): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfMsgStateRow.insert(_connection, state)
  }

  /**
   * Because of the ABORT clause, a row that conflicts with an existing outbox entry makes this
   * throw and leaves the table unchanged.
   */
  public override fun insertOutbox(row: MsgOutboxRow): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfMsgOutboxRow.insert(_connection, row)
  }

  public override fun putInbox(row: MsgInboxRow): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfMsgInboxRow.insert(_connection, row)
  }

  // The following run the base class implementation inside a write transaction.
  public override fun enqueue(row: MsgOutboxRow, state: MsgStateRow): Unit = performBlocking(__db, false, true) { _ ->
    super@MsgDao_Impl.enqueue(row, state)
  }

  public override fun enqueueSignOut(row: MsgOutboxRow, state: MsgStateRow): Unit = performBlocking(__db, false, true) { _ ->
    super@MsgDao_Impl.enqueueSignOut(row, state)
  }

  public override fun ack(state: MsgStateRow): Unit = performBlocking(__db, false, true) { _ ->
    super@MsgDao_Impl.ack(state)
  }

  public override fun signOutResult(
    deviceId: String,
    seq: Long,
    status: Int,
  ): Unit = performBlocking(__db, false, true) { _ ->
    super@MsgDao_Impl.signOutResult(deviceId, seq, status)
  }

  /**
   * The frame returned, or null, comes from the parent logic; its reads and writes share one
   * transaction, so no other write can fall between them.
   */
  public override fun takeInboxAndAdvance(deviceId: String, seq: Long): ByteArray? = performBlocking(__db, false, true) { _ ->
    super@MsgDao_Impl.takeInboxAndAdvance(deviceId, seq)
  }

  public override fun cursor(deviceId: String, cursor: Long): Unit = performBlocking(__db, false, true) { _ ->
    super@MsgDao_Impl.cursor(deviceId, cursor)
  }

  /**
   * Read-only and outside a transaction; it returns null when no row has this device id.
   */
  public override fun state(deviceId: String): MsgStateRow? {
    val _sql: String = "SELECT * FROM msg_state WHERE device_id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, deviceId)
        // Columns are found by name, so their order in the table doesn't matter, but a missing
        // column throws before any row is read.
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "device_id")
        val _columnIndexOfNextSeq: Int = getColumnIndexOrThrow(_stmt, "next_seq")
        val _columnIndexOfPeerAck: Int = getColumnIndexOrThrow(_stmt, "peer_ack")
        val _columnIndexOfCursor: Int = getColumnIndexOrThrow(_stmt, "cursor")
        val _columnIndexOfPendingSignOutSeq: Int = getColumnIndexOrThrow(_stmt, "pending_sign_out_seq")
        val _columnIndexOfSignOutConfirmed: Int = getColumnIndexOrThrow(_stmt, "sign_out_confirmed")
        val _columnIndexOfSignOutFailed: Int = getColumnIndexOrThrow(_stmt, "sign_out_failed")
        val _columnIndexOfSigningSpk: Int = getColumnIndexOrThrow(_stmt, "signing_spk")
        val _result: MsgStateRow?
        if (_stmt.step()) {
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpNextSeq: Long
          _tmpNextSeq = _stmt.getLong(_columnIndexOfNextSeq)
          val _tmpPeerAck: Long
          _tmpPeerAck = _stmt.getLong(_columnIndexOfPeerAck)
          val _tmpCursor: Long
          _tmpCursor = _stmt.getLong(_columnIndexOfCursor)
          val _tmpPendingSignOutSeq: Long?
          if (_stmt.isNull(_columnIndexOfPendingSignOutSeq)) {
            _tmpPendingSignOutSeq = null
          } else {
            _tmpPendingSignOutSeq = _stmt.getLong(_columnIndexOfPendingSignOutSeq)
          }
          val _tmpSignOutConfirmed: Boolean
          val _tmp: Int
          // A stored 2 would read as true here, since only zero maps to false.
          _tmp = _stmt.getLong(_columnIndexOfSignOutConfirmed).toInt()
          _tmpSignOutConfirmed = _tmp != 0
          val _tmpSignOutFailed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSignOutFailed).toInt()
          _tmpSignOutFailed = _tmp_1 != 0
          val _tmpSigningSpk: ByteArray?
          if (_stmt.isNull(_columnIndexOfSigningSpk)) {
            _tmpSigningSpk = null
          } else {
            _tmpSigningSpk = _stmt.getBlob(_columnIndexOfSigningSpk)
          }
          // The arguments must stay in the constructor's parameter order.
          _result = MsgStateRow(_tmpDeviceId,_tmpNextSeq,_tmpPeerAck,_tmpCursor,_tmpPendingSignOutSeq,_tmpSignOutConfirmed,_tmpSignOutFailed,_tmpSigningSpk)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding or mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the entries strictly after the given sequence, oldest first: with seqs 4, 5, 6 and 7
   * stored and after = 5, the result is [6, 7].
   */
  public override fun outboxAfter(deviceId: String, after: Long): List<MsgOutboxRow> {
    val _sql: String = "SELECT * FROM msg_outbox WHERE device_id = ? AND seq > ? ORDER BY seq ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, deviceId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, after)
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "device_id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfOpKey: Int = getColumnIndexOrThrow(_stmt, "op_key")
        val _columnIndexOfFrame: Int = getColumnIndexOrThrow(_stmt, "frame")
        val _columnIndexOfSync: Int = getColumnIndexOrThrow(_stmt, "sync")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        // If nothing matches, the result is an empty list, never null.
        val _result: MutableList<MsgOutboxRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: MsgOutboxRow
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpOpKey: String
          _tmpOpKey = _stmt.getText(_columnIndexOfOpKey)
          val _tmpFrame: ByteArray
          _tmpFrame = _stmt.getBlob(_columnIndexOfFrame)
          val _tmpSync: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSync).toInt()
          _tmpSync = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = MsgOutboxRow(_tmpDeviceId,_tmpSeq,_tmpOpKey,_tmpFrame,_tmpSync,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches the full (device_id, seq) key, so at most one row can come back; it returns null when
   * that sequence has no frame.
   */
  public override fun inbox(deviceId: String, seq: Long): MsgInboxRow? {
    val _sql: String = "SELECT * FROM msg_inbox WHERE device_id = ? AND seq = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, deviceId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, seq)
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "device_id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfFrame: Int = getColumnIndexOrThrow(_stmt, "frame")
        val _result: MsgInboxRow?
        if (_stmt.step()) {
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpFrame: ByteArray
          _tmpFrame = _stmt.getBlob(_columnIndexOfFrame)
          _result = MsgInboxRow(_tmpDeviceId,_tmpSeq,_tmpFrame)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun partitionRows(deviceId: String): Int {
    // Counts this device's rows across all three tables: 2 outbox entries, 3 inbox frames and 1
    // state row give 6.
    val _sql: String = "SELECT (SELECT COUNT(*) FROM msg_outbox WHERE device_id = ?) + (SELECT COUNT(*) FROM msg_inbox WHERE device_id = ?) + (SELECT COUNT(*) FROM msg_state WHERE device_id = ?)"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, deviceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, deviceId)
        _argIndex = 3
        _stmt.bindText(_argIndex, deviceId)
        val _result: Int
        // A SELECT of scalar subqueries yields one row, so the fallback to 0 is reached only if
        // step() finds no row.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 holds the summed count; it is read as a Long and narrowed to Int.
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
   * Overwrites only the frame of one outbox entry; if that (device, seq) pair doesn't exist, no
   * row is updated and no error is raised.
   */
  public override fun replaceFrame(
    deviceId: String,
    seq: Long,
    frame: ByteArray,
  ) {
    val _sql: String = "UPDATE msg_outbox SET frame = ? WHERE device_id = ? AND seq = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindBlob(_argIndex, frame)
        _argIndex = 2
        _stmt.bindText(_argIndex, deviceId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, seq)
        // step() runs the update, and its return value isn't checked.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletion includes the acknowledged sequence: with seqs 3 to 7 stored and ack = 5, rows 3, 4
   * and 5 are removed and 6 and 7 remain.
   */
  public override fun deleteOutboxUpTo(deviceId: String, ack: Long) {
    val _sql: String = "DELETE FROM msg_outbox WHERE device_id = ? AND seq <= ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, deviceId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, ack)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The bound is inclusive, as in deleteOutboxUpTo(): seq = 5 removes every frame at or below 5
   * for this device only.
   */
  public override fun deleteInboxUpTo(deviceId: String, seq: Long) {
    val _sql: String = "DELETE FROM msg_inbox WHERE device_id = ? AND seq <= ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, deviceId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, seq)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The list is empty; every column here binds directly as text, an integer or a blob.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
