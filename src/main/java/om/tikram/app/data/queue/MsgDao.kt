package om.tikram.app.data.queue

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

/**
 * The frame transport's tables, per device: outbox frames, buffered inbox frames and the replay
 * state row. The open methods are the multi-row steps [MsgDao_Impl] runs inside one write
 * transaction, so a crash never leaves the outbox and the state row out of step.
 */
@Dao
abstract class MsgDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun putState(state: MsgStateRow)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract fun insertOutbox(row: MsgOutboxRow)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun putInbox(row: MsgInboxRow)

    @Query("SELECT * FROM msg_state WHERE device_id = :deviceId")
    abstract fun state(deviceId: String): MsgStateRow?

    @Query("SELECT * FROM msg_outbox WHERE device_id = :deviceId AND seq > :after ORDER BY seq ASC")
    abstract fun outboxAfter(deviceId: String, after: Long): List<MsgOutboxRow>

    @Query("SELECT * FROM msg_inbox WHERE device_id = :deviceId AND seq = :seq")
    abstract fun inbox(deviceId: String, seq: Long): MsgInboxRow?

    /** Rows of all three tables stored under [deviceId]. */
    @Query(
        "SELECT (SELECT COUNT(*) FROM msg_outbox WHERE device_id = :deviceId) + " +
            "(SELECT COUNT(*) FROM msg_inbox WHERE device_id = :deviceId) + " +
            "(SELECT COUNT(*) FROM msg_state WHERE device_id = :deviceId)",
    )
    abstract fun partitionRows(deviceId: String): Int

    @Query("UPDATE msg_outbox SET frame = :frame WHERE device_id = :deviceId AND seq = :seq")
    abstract fun replaceFrame(deviceId: String, seq: Long, frame: ByteArray)

    @Query("DELETE FROM msg_outbox WHERE device_id = :deviceId AND seq <= :ack")
    abstract fun deleteOutboxUpTo(deviceId: String, ack: Long)

    @Query("DELETE FROM msg_inbox WHERE device_id = :deviceId AND seq <= :seq")
    abstract fun deleteInboxUpTo(deviceId: String, seq: Long)

    /** Stores the frame and the advanced watermark together. */
    @Transaction
    open fun enqueue(row: MsgOutboxRow, state: MsgStateRow) {
        insertOutbox(row)
        putState(state)
    }

    /** As [enqueue]; a new sign-out starts unconfirmed, whatever an earlier one left behind. */
    @Transaction
    open fun enqueueSignOut(row: MsgOutboxRow, state: MsgStateRow) {
        insertOutbox(row)
        putState(state.copy(signOutConfirmed = false))
    }

    /**
     * Stores the new peer ack and drops the outbox through it. A confirmed sign-out stops being
     * pending once the peer has acked its seq; [signOutResult] handles the opposite order.
     */
    @Transaction
    open fun ack(state: MsgStateRow) {
        val pending = state.pendingSignOutSeq
        val done = pending != null && state.signOutConfirmed && state.peerAck >= pending
        putState(if (done) state.copy(pendingSignOutSeq = null) else state)
        deleteOutboxUpTo(state.deviceId, state.peerAck)
    }

    /** Records the server's answer to the pending sign-out at [seq]; other seqs are ignored. */
    @Transaction
    open fun signOutResult(deviceId: String, seq: Long, status: Int) {
        val s = state(deviceId) ?: return
        if (s.pendingSignOutSeq != seq) return
        val confirmed = s.signOutConfirmed || status in 200..299
        val failed = s.signOutFailed || status !in 200..299
        putState(
            s.copy(
                signOutConfirmed = confirmed,
                signOutFailed = failed,
                pendingSignOutSeq = if (confirmed && s.peerAck >= seq) null else seq,
            ),
        )
    }

    /**
     * Hands out the next in-order frame and moves the cursor onto it. A gap or a missing frame
     * gives null and keeps later frames buffered.
     */
    @Transaction
    open fun takeInboxAndAdvance(deviceId: String, seq: Long): ByteArray? {
        val s = state(deviceId) ?: MsgStateRow(deviceId, 1, 0, 0)
        if (seq != s.cursor + 1) return null
        val row = inbox(deviceId, seq) ?: return null
        putState(s.copy(cursor = seq))
        deleteInboxUpTo(deviceId, seq)
        return row.frame
    }

    /** Moves the cursor forward only, dropping buffered frames it passes. */
    @Transaction
    open fun cursor(deviceId: String, cursor: Long) {
        val s = state(deviceId) ?: MsgStateRow(deviceId, 1, 0, 0)
        if (cursor <= s.cursor) return
        putState(s.copy(cursor = cursor))
        deleteInboxUpTo(deviceId, cursor)
    }
}
