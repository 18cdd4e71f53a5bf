package om.tikram.app.data.queue

import androidx.room.ColumnInfo
import androidx.room.Entity

/** Outbox row, keyed by device and local [seq]. */
@Entity(tableName = "msg_outbox", primaryKeys = ["device_id", "seq"])
data class MsgOutboxRow(
    @ColumnInfo(name = "device_id") val deviceId: String,
    val seq: Long,
    @ColumnInfo(name = "op_key") val opKey: String,
    val frame: ByteArray,
    val sync: Boolean,
    @ColumnInfo(name = "created_at") val createdAt: Long,
)
