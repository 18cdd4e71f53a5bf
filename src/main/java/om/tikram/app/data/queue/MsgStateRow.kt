package om.tikram.app.data.queue

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** Replay state, one row per device. */
@Entity(tableName = "msg_state")
data class MsgStateRow(
    @PrimaryKey @ColumnInfo(name = "device_id") val deviceId: String,
    @ColumnInfo(name = "next_seq") val nextSeq: Long,
    @ColumnInfo(name = "peer_ack") val peerAck: Long,
    val cursor: Long,
    @ColumnInfo(name = "pending_sign_out_seq") val pendingSignOutSeq: Long? = null,
    @ColumnInfo(name = "sign_out_confirmed") val signOutConfirmed: Boolean = false,
    @ColumnInfo(name = "sign_out_failed") val signOutFailed: Boolean = false,
    @ColumnInfo(name = "signing_spk") val signingSpk: ByteArray? = null,
)
