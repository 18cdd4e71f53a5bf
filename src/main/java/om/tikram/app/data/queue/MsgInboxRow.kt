/*
 * Holds one received frame per device and sequence number, keyed by both together.
 */
package om.tikram.app.data.queue

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "msg_inbox", primaryKeys = ["device_id", "seq"])
data class MsgInboxRow(
    @ColumnInfo(name = "device_id") val deviceId: String,
    val seq: Long,
    val frame: ByteArray,
)
