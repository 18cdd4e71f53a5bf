/*
 * Defines the Room migrations for the message queue tables: 1→2 creates unpartitioned outbox,
 * inbox and state tables, and 2→3 rebuilds them with a device_id key. The 2→3 migration first
 * reads the old state, the sign-out rows and every frame header to choose one partition id. It
 * then renames the old tables, creates the new ones, copies the rows under that id and drops the
 * old tables. Rows go to the current device only when all checks agree; otherwise every copied row
 * goes to the quarantine partition.
 */
package om.tikram.app.data.queue

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import om.tikram.app.data.msg.MsgFrame

/** Migrations of the message queue tables, including the owner of old unpartitioned rows. */
internal object MsgTransportCompatibility {
    /** Partition for inherited rows that cannot be bound to this install. */
    const val LEGACY_QUARANTINE_ID = "legacy-v2"

    /** Creates the unpartitioned v2 queue tables. */
    val MIGRATION_1_2: Migration = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // IF NOT EXISTS lets this run over a database that already has any of these tables.
            db.execSQL("CREATE TABLE IF NOT EXISTS `msg_outbox` (`seq` INTEGER NOT NULL, `op_key` TEXT NOT NULL, `frame` BLOB NOT NULL, `sync` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, PRIMARY KEY(`seq`))")
            db.execSQL("CREATE TABLE IF NOT EXISTS `msg_inbox` (`seq` INTEGER NOT NULL, `frame` BLOB NOT NULL, PRIMARY KEY(`seq`))")
            db.execSQL("CREATE TABLE IF NOT EXISTS `msg_state` (`id` INTEGER NOT NULL, `next_seq` INTEGER NOT NULL, `peer_ack` INTEGER NOT NULL, `cursor` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        }
    }

    /**
     * Partitions the v2 rows by device. The rows are bound to [currentDeviceId]
     * only when no frame is malformed, the frame headers carry exactly that id
     * (or there are no frames and the state is initial) and there is at most one
     * legacy sign-out; otherwise they go to [LEGACY_QUARANTINE_ID].
     */
    fun migration2To3(currentDeviceId: String?): Migration = object : Migration(2, 3) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // A null or blank id counts as no persisted id, which always sends the rows to
            // quarantine.
            val persisted = currentDeviceId?.takeIf { it.isNotBlank() }
            val ids = linkedSetOf<String>()
            var malformed = false
            var nonInitialState = false
            val legacySignOutSeqs = mutableListOf<Long>()
            db.query("SELECT next_seq,peer_ack,cursor FROM msg_state").use { c ->
                while (c.moveToNext()) {
                    // The initial state is next_seq 1, peer_ack 0, cursor 0; any other state row
                    // shows the queue was used, even if it now holds no frames.
                    if (c.getLong(0) != 1L || c.getLong(1) != 0L || c.getLong(2) != 0L) {
                        nonInitialState = true
                    }
                }
            }
            // More than one sign-out row blocks binding, and a single one is carried into
            // pending_sign_out_seq.
            db.query("SELECT seq FROM msg_outbox WHERE op_key = 'POST /auth/sign-out'").use { c ->
                while (c.moveToNext()) legacySignOutSeqs += c.getLong(0)
            }
            for (table in listOf("msg_outbox", "msg_inbox")) {
                db.query("SELECT frame FROM `$table`").use { c ->
                    while (c.moveToNext()) {
                        val blob = c.getBlob(0)
                        // Frame blob: 2-byte little-endian length, then the encoded frame.
                        val deviceId = runCatching {
                            // At least three bytes are required, so a frame has at least one byte
                            // after the length.
                            require(blob.size >= 3)
                            // The length counts its own two bytes: a 10-byte blob must start 0x0A
                            // 0x00. Any exception here, including one from parsing, marks the blob
                            // malformed.
                            val len = (blob[0].toInt() and 0xFF) or ((blob[1].toInt() and 0xFF) shl 8)
                            require(len == blob.size)
                            MsgFrame.parse(blob.copyOfRange(2, blob.size)).header.deviceUuid
                        }.getOrNull()
                        if (deviceId == null) malformed = true else ids += deviceId
                    }
                }
            }
            // Frames naming ids A and B give a two-element set, which fails even if A is the
            // current id. With no persisted id, setOf(null) never matches.
            val bindable = ids == setOf(persisted) || (ids.isEmpty() && !nonInitialState)
            val partitionedSignOut = legacySignOutSeqs.size <= 1
            val partition = if (!malformed && persisted != null && bindable && partitionedSignOut) {
                persisted
            } else {
                LEGACY_QUARANTINE_ID
            }
            // Zero or several sign-outs give null, so no pending sign-out is recorded.
            val signOutSeq = legacySignOutSeqs.singleOrNull()
            // The old tables are renamed first because the new ones reuse their names, and the old
            // data must stay readable for the copy.
            db.execSQL("ALTER TABLE `msg_outbox` RENAME TO `msg_outbox_v2`")
            db.execSQL("ALTER TABLE `msg_inbox` RENAME TO `msg_inbox_v2`")
            db.execSQL("ALTER TABLE `msg_state` RENAME TO `msg_state_v2`")
            db.execSQL("CREATE TABLE `msg_outbox` (`device_id` TEXT NOT NULL, `seq` INTEGER NOT NULL, `op_key` TEXT NOT NULL, `frame` BLOB NOT NULL, `sync` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, PRIMARY KEY(`device_id`, `seq`))")
            db.execSQL("CREATE TABLE `msg_inbox` (`device_id` TEXT NOT NULL, `seq` INTEGER NOT NULL, `frame` BLOB NOT NULL, PRIMARY KEY(`device_id`, `seq`))")
            db.execSQL("CREATE TABLE `msg_state` (`device_id` TEXT NOT NULL, `next_seq` INTEGER NOT NULL, `peer_ack` INTEGER NOT NULL, `cursor` INTEGER NOT NULL, `pending_sign_out_seq` INTEGER, `sign_out_confirmed` INTEGER NOT NULL, `sign_out_failed` INTEGER NOT NULL, `signing_spk` BLOB, PRIMARY KEY(`device_id`))")
            // Each copied row gets the same partition id, bound as the first parameter.
            db.execSQL(
                "INSERT INTO `msg_outbox` (`device_id`,`seq`,`op_key`,`frame`,`sync`,`created_at`) " +
                    "SELECT ?,`seq`,`op_key`,`frame`,`sync`,`created_at` FROM `msg_outbox_v2`",
                arrayOf<Any?>(partition),
            )
            db.execSQL("INSERT INTO `msg_inbox` (`device_id`,`seq`,`frame`) SELECT ?,`seq`,`frame` FROM `msg_inbox_v2`", arrayOf<Any?>(partition))
            // Only the state row with id 1 is copied; if there is none, no state row exists.
            // Sign-out flags start false and signing_spk starts NULL.
            db.execSQL(
                "INSERT INTO `msg_state` (`device_id`,`next_seq`,`peer_ack`,`cursor`,`pending_sign_out_seq`,`sign_out_confirmed`,`sign_out_failed`,`signing_spk`) " +
                    "SELECT ?,`next_seq`,`peer_ack`,`cursor`,?,0,0,NULL FROM `msg_state_v2` WHERE `id`=1",
                arrayOf<Any?>(partition, signOutSeq),
            )
            // The old tables are dropped only after all three copies have run.
            db.execSQL("DROP TABLE `msg_outbox_v2`")
            db.execSQL("DROP TABLE `msg_inbox_v2`")
            db.execSQL("DROP TABLE `msg_state_v2`")
        }
    }
}
