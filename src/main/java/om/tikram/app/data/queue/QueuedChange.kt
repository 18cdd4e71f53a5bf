/*
 * One row of the local write queue: a typed change with its JSON payload and client time, whose
 * status later records the server id or a rejection reason.
 */
package om.tikram.app.data.queue

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "queued_change")
data class QueuedChange(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "kind") val kind: String,
    @ColumnInfo(name = "payload_json") val payloadJson: String,
    @ColumnInfo(name = "client_at_millis") val clientAtMillis: Long,
    @ColumnInfo(name = "status") val status: String = STATUS_PENDING,
    @ColumnInfo(name = "server_id") val serverId: String? = null,
    @ColumnInfo(name = "synced_at_millis") val syncedAtMillis: Long? = null,
    @ColumnInfo(name = "reason") val reason: String? = null,
) {
    companion object {
        const val KIND_HOME_CREATE = "HOME_CREATE"

        /**
         * The DAO queries spell these status values literally in their SQL, so a change here must
         * be matched there.
         */
        const val STATUS_PENDING = "PENDING"
        const val STATUS_SYNCED = "SYNCED"
        const val STATUS_REJECTED = "REJECTED"
    }
}
