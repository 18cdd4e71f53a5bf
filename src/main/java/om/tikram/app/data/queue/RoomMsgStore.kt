package om.tikram.app.data.queue

import om.tikram.app.data.msg.MsgCounters
import om.tikram.app.data.msg.MsgStore
import om.tikram.app.data.msg.OutboxEntry

/**
 * The durable [MsgStore] backed by [MsgDao], scoped to one [deviceId]. Every
 * mutation is synchronized so the outbox watermark and the per-counter inbox
 * are not changed by concurrent calls at the same time.
 *
 * A fresh install (no state row) starts at next=1 / ack=0 / cursor=0.
 */
class RoomMsgStore(private val dao: MsgDao, private val deviceId: String) : MsgStore {
    init {
        require(deviceId.isNotBlank()) { "DeviceId is required for message transport" }
    }

    /**
     * The default row is not saved until a mutation writes it.
     */
    private fun state(): MsgStateRow =
        dao.state(deviceId) ?: MsgStateRow(deviceId, 1, 0, 0)

    @Synchronized override fun counters(): MsgCounters {
        val s = state()
        return MsgCounters(s.nextSeq, s.peerAck, s.cursor)
    }

    @Synchronized override fun enqueue(entry: OutboxEntry) {
        val s = state()
        // The seq must equal the watermark. For example, with nextSeq=5 only seq 5 is accepted,
        // and 6 is written in the same dao call.
        require(entry.seq == s.nextSeq) { "enqueue out of order: ${entry.seq} != ${s.nextSeq}" }
        dao.enqueue(
            MsgOutboxRow(s.deviceId, entry.seq, entry.opKey, entry.frame, entry.sync, System.currentTimeMillis()),
            s.copy(nextSeq = entry.seq + 1),
        )
    }

    @Synchronized override fun enqueueSignOut(entry: OutboxEntry) {
        // The sign-out POST joins the normal outbox and takes the next seq like
        // any op; it is recorded as the single in-flight sign-out and clears the
        // sign-out-failed and auth-recovery flags.
        val s = state()
        // Throws IllegalArgumentException while another sign-out is still pending.
        require(entry.seq == s.nextSeq && s.pendingSignOutSeq == null &&
            entry.opKey == "POST /auth/sign-out")
        dao.enqueueSignOut(
            MsgOutboxRow(s.deviceId, entry.seq, entry.opKey, entry.frame, entry.sync, System.currentTimeMillis()),
            s.copy(
                nextSeq = entry.seq + 1,
                pendingSignOutSeq = entry.seq,
                signOutFailed = false,
            ),
        )
    }

    @Synchronized override fun pendingSignOutSeq(): Long? = state().pendingSignOutSeq

    @Synchronized override fun signOutFailed(): Boolean = state().signOutFailed

    @Synchronized override fun markAuthRecovery() {
        dao.putState(state().copy(signOutFailed = true))
    }

    @Synchronized override fun recordSignOutResult(seq: Long, status: Int) {
        dao.signOutResult(deviceId, seq, status)
    }

    @Synchronized override fun bindSigningKey(spk: ByteArray, verifiedRetained: Boolean): Boolean {
        val s = state()
        val bound = s.signingSpk
        // Once a key is bound it never changes; later calls only report whether the given key
        // matches it.
        if (bound != null) return bound.contentEquals(spk)
        // A fresh install (no counter state) binds on first use; persisted
        // counter state binds only when the caller reports it as verified.
        val isFresh = s.nextSeq <= 1 && s.peerAck <= 0 && s.cursor <= 0
        if (!isFresh && !verifiedRetained) return false
        // Stores a copy so later changes to the caller's array cannot alter the bound key.
        dao.putState(s.copy(signingSpk = spk.copyOf()))
        return true
    }

    @Synchronized override fun unacked(): List<OutboxEntry> {
        val s = state()
        return dao.outboxAfter(s.deviceId, s.peerAck).map { OutboxEntry(it.seq, it.opKey, it.frame, it.sync) }
    }

    @Synchronized override fun replace(seq: Long, frame: ByteArray) {
        dao.replaceFrame(deviceId, seq, frame)
    }

    @Synchronized override fun acked(peerAck: Long) {
        val s = state()
        // The ack only moves forward; stale or duplicate acks are ignored.
        if (peerAck > s.peerAck) dao.ack(s.copy(peerAck = peerAck))
    }

    @Synchronized override fun putInbox(seq: Long, message: ByteArray) {
        val s = state()
        // Messages at or below the cursor are already delivered and are dropped.
        if (seq > s.cursor) dao.putInbox(MsgInboxRow(s.deviceId, seq, message))
    }

    @Synchronized override fun takeInboxAndAdvance(seq: Long): ByteArray? = dao.takeInboxAndAdvance(deviceId, seq)

    @Synchronized override fun setCursor(cursor: Long) {
        dao.cursor(deviceId, cursor)
    }

    @Synchronized override fun requiresRecovery(): Boolean {
        return dao.partitionRows("legacy-v2") > 0
    }
}
