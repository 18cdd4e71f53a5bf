/*
 * Implements TikramDatabase for Room by creating, dropping and checking the four tables
 * queued_change, msg_outbox, msg_inbox and msg_state, and by handing out DAOs built on demand.
 * Room drives the open delegate. On a new file createAllTables builds the schema and records its
 * identity string. On an older file the migrations registered in TikramDatabase.get run between
 * onPreMigrate and onPostMigrate, and onValidateSchema then checks each table against the layout
 * it expects. onOpen starts change tracking, so queries that observe these tables learn about
 * writes.
 */
package om.tikram.app.data.queue

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import kotlin.Lazy
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TikramDatabase_Impl : TikramDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so each DAO is built at most once and every later call
   * returns the same object.
   */
  private val _queuedChangeDao: Lazy<QueuedChangeDao> = lazy {
    QueuedChangeDao_Impl(this)
  }

  private val _msgDao: Lazy<MsgDao> = lazy {
    MsgDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The schema version 3 here must equal the version in the @Database annotation. The first
    // identity string is the same one that createAllTables writes into room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "80a6616d74d43a85aec51f8a5065cb6d", "686f4b952b3b8b007a0f3c68077b51e0") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Only server_id, synced_at_millis and reason may be null, so every insert must supply the
        // other five columns. id alone is the key, so each change has exactly one row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `queued_change` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `payload_json` TEXT NOT NULL, `client_at_millis` INTEGER NOT NULL, `status` TEXT NOT NULL, `server_id` TEXT, `synced_at_millis` INTEGER, `reason` TEXT, PRIMARY KEY(`id`))")
        // The key is the pair (device_id, seq): two devices may use the same seq, but one device
        // cannot store the same seq twice.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `msg_outbox` (`device_id` TEXT NOT NULL, `seq` INTEGER NOT NULL, `op_key` TEXT NOT NULL, `frame` BLOB NOT NULL, `sync` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, PRIMARY KEY(`device_id`, `seq`))")
        // Inbox rows use the same composite key, so each device's frame for a given seq is stored
        // once.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `msg_inbox` (`device_id` TEXT NOT NULL, `seq` INTEGER NOT NULL, `frame` BLOB NOT NULL, PRIMARY KEY(`device_id`, `seq`))")
        // Holds one row per device_id. pending_sign_out_seq and signing_spk are the only columns
        // here that may be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `msg_state` (`device_id` TEXT NOT NULL, `next_seq` INTEGER NOT NULL, `peer_ack` INTEGER NOT NULL, `cursor` INTEGER NOT NULL, `pending_sign_out_seq` INTEGER, `sign_out_confirmed` INTEGER NOT NULL, `sign_out_failed` INTEGER NOT NULL, `signing_spk` BLOB, PRIMARY KEY(`device_id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps a single identity row, even if this runs on a file
        // that already has one.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '80a6616d74d43a85aec51f8a5065cb6d')")
      }

      // Only the four entity tables are dropped; room_master_table stays.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `queued_change`")
        connection.execSQL("DROP TABLE IF EXISTS `msg_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `msg_inbox`")
        connection.execSQL("DROP TABLE IF EXISTS `msg_state`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts the invalidation tracker on each open, before any DAO query runs on this
        // connection.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes full-text sync triggers before the migrations from TikramDatabase change the
        // schema.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Tables are checked in a fixed order, and the method returns at the first mismatch with the
      // expected and found layouts. Room then refuses to open the database, so a migration that
      // leaves any difference fails here.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsQueuedChange: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are the column name, type affinity, not-null flag, position in the primary
        // key (0 means not part of it), default value and origin.
        _columnsQueuedChange.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueuedChange.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueuedChange.put("payload_json", TableInfo.Column("payload_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueuedChange.put("client_at_millis", TableInfo.Column("client_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueuedChange.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueuedChange.put("server_id", TableInfo.Column("server_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueuedChange.put("synced_at_millis", TableInfo.Column("synced_at_millis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueuedChange.put("reason", TableInfo.Column("reason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysQueuedChange: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQueuedChange: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoQueuedChange: TableInfo = TableInfo("queued_change", _columnsQueuedChange, _foreignKeysQueuedChange, _indicesQueuedChange)
        // read takes the table's real layout from the connection. equals compares columns, foreign
        // keys and indices, so a migration must match type and nullability exactly: for example,
        // server_id left NOT NULL would fail.
        val _existingQueuedChange: TableInfo = read(connection, "queued_change")
        if (!_infoQueuedChange.equals(_existingQueuedChange)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |queued_change(om.tikram.app.data.queue.QueuedChange).
              | Expected:
              |""".trimMargin() + _infoQueuedChange + """
              |
              | Found:
              |""".trimMargin() + _existingQueuedChange)
        }
        val _columnsMsgOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMsgOutbox.put("device_id", TableInfo.Column("device_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Position 2 puts seq after device_id in the composite key, matching the PRIMARY KEY order
        // in createAllTables.
        _columnsMsgOutbox.put("seq", TableInfo.Column("seq", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMsgOutbox.put("op_key", TableInfo.Column("op_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMsgOutbox.put("frame", TableInfo.Column("frame", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMsgOutbox.put("sync", TableInfo.Column("sync", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMsgOutbox.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMsgOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMsgOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMsgOutbox: TableInfo = TableInfo("msg_outbox", _columnsMsgOutbox, _foreignKeysMsgOutbox, _indicesMsgOutbox)
        // An outbox written by an older schema must have been reshaped by the migrations;
        // otherwise this comparison fails.
        val _existingMsgOutbox: TableInfo = read(connection, "msg_outbox")
        if (!_infoMsgOutbox.equals(_existingMsgOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |msg_outbox(om.tikram.app.data.queue.MsgOutboxRow).
              | Expected:
              |""".trimMargin() + _infoMsgOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingMsgOutbox)
        }
        val _columnsMsgInbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMsgInbox.put("device_id", TableInfo.Column("device_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // The inbox uses the same (device_id, seq) key order as the outbox.
        _columnsMsgInbox.put("seq", TableInfo.Column("seq", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMsgInbox.put("frame", TableInfo.Column("frame", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMsgInbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMsgInbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMsgInbox: TableInfo = TableInfo("msg_inbox", _columnsMsgInbox, _foreignKeysMsgInbox, _indicesMsgInbox)
        val _existingMsgInbox: TableInfo = read(connection, "msg_inbox")
        if (!_infoMsgInbox.equals(_existingMsgInbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |msg_inbox(om.tikram.app.data.queue.MsgInboxRow).
              | Expected:
              |""".trimMargin() + _infoMsgInbox + """
              |
              | Found:
              |""".trimMargin() + _existingMsgInbox)
        }
        val _columnsMsgState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMsgState.put("device_id", TableInfo.Column("device_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMsgState.put("next_seq", TableInfo.Column("next_seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMsgState.put("peer_ack", TableInfo.Column("peer_ack", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMsgState.put("cursor", TableInfo.Column("cursor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // pending_sign_out_seq is expected as nullable; a migration that adds it as NOT NULL fails
        // this check.
        _columnsMsgState.put("pending_sign_out_seq", TableInfo.Column("pending_sign_out_seq", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMsgState.put("sign_out_confirmed", TableInfo.Column("sign_out_confirmed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMsgState.put("sign_out_failed", TableInfo.Column("sign_out_failed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // signing_spk is a nullable BLOB, so rows created before it existed can keep it null.
        _columnsMsgState.put("signing_spk", TableInfo.Column("signing_spk", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMsgState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMsgState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMsgState: TableInfo = TableInfo("msg_state", _columnsMsgState, _foreignKeysMsgState, _indicesMsgState)
        val _existingMsgState: TableInfo = read(connection, "msg_state")
        if (!_infoMsgState.equals(_existingMsgState)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |msg_state(om.tikram.app.data.queue.MsgStateRow).
              | Expected:
              |""".trimMargin() + _infoMsgState + """
              |
              | Found:
              |""".trimMargin() + _existingMsgState)
        }
        // Reached only when all four tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // No shadow tables or views are registered, so only writes to these four tables invalidate
    // observers.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "queued_change", "msg_outbox", "msg_inbox", "msg_state")
  }

  public override fun clearAllTables() {
    // The false argument tells Room there are no foreign keys to handle. Rows are deleted from the
    // four tables while the schema and identity row remain.
    super.performClear(false, "queued_change", "msg_outbox", "msg_inbox", "msg_state")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Maps each DAO to the converter classes it needs, so Room can check that those converters
    // were supplied.
    _typeConvertersMap.put(QueuedChangeDao::class, QueuedChangeDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MsgDao::class, MsgDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    // The set is empty because no auto-migration specs are used; schema changes come only from the
    // migrations added in TikramDatabase.get.
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    // The list is empty, so Room adds no migrations of its own to the ones registered by the
    // builder.
    return _autoMigrations
  }

  /**
   * Both accessors read the lazy fields, so the DAO is created on the first call.
   */
  public override fun queuedChanges(): QueuedChangeDao = _queuedChangeDao.value

  public override fun messages(): MsgDao = _msgDao.value
}
