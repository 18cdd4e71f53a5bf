package om.tikram.app.data.msg

/** Durable msg sync state. */
interface MsgStore {
    fun counters(): MsgCounters
    fun unacked(): List<OutboxEntry>
    fun enqueue(entry: OutboxEntry)
    fun replace(seq: Long, frame: ByteArray)
    /** Records the peer's acknowledgement up to [peerAck]. */
    fun acked(peerAck: Long)
    fun putInbox(seq: Long, message: ByteArray)
    fun takeInboxAndAdvance(seq: Long): ByteArray?
    fun setCursor(cursor: Long)

    fun enqueueSignOut(entry: OutboxEntry) = enqueue(entry)
    /**
     * Sign-out stays pending while any unacked entry carries SIGN_OUT_OP.
     */
    fun pendingSignOutSeq(): Long? =
        unacked().firstOrNull { it.opKey == SIGN_OUT_OP }?.seq
    fun pendingSignOut(): Boolean = pendingSignOutSeq() != null
    fun signOutFailed(): Boolean = false
    /**
     * By default this throws, so a store that cannot persist recovery fails instead of losing it.
     */
    fun markAuthRecovery() {
        error("store cannot persist auth recovery")
    }
    fun recordSignOutResult(seq: Long, status: Int) = Unit

    /**
     * Binds the public signing key [spk]; false rejects it.
     */
    fun bindSigningKey(spk: ByteArray, verifiedRetained: Boolean): Boolean = true

    /** Whether the store needs recovery. */
    fun requiresRecovery(): Boolean = false

    companion object {
        const val SIGN_OUT_OP = "POST /auth/sign-out"
    }
}
