/*
 * Keeps outgoing and incoming message state in memory, with every method synchronized on the
 * instance. Outgoing entries take consecutive sequence numbers from nextSeq and stay in a sorted
 * outbox until acked trims everything up to peerAck. Incoming messages wait in the inbox by
 * sequence number. takeInboxAndAdvance hands them out strictly in order, moving cursor forward one
 * step at a time. One sign-out entry at a time can be tracked. It is cleared only after both a 2xx
 * result and an ack covering its sequence have arrived, in either order.
 */
package om.tikram.app.data.msg

import java.util.TreeMap

/** In-memory [MsgStore]. */
class MemoryMsgStore : MsgStore {
  private var counters = MsgCounters(nextSeq = 1, peerAck = 0, cursor = 0)
  private val outbox = TreeMap<Long, OutboxEntry>()
  private val inbox = HashMap<Long, ByteArray>()
  private var pendingSignOutSeq: Long? = null
  private var signOutConfirmed = false
  private var signOutFailed = false
  private var signingSpk: ByteArray? = null

  @Synchronized
  override fun counters(): MsgCounters = counters

  @Synchronized
  override fun bindSigningKey(spk: ByteArray, verifiedRetained: Boolean): Boolean {
    val current = signingSpk
    if (current != null) return current.contentEquals(spk)
    // Once messages have been numbered, a first key binds only if the caller vouches for retained
    // state. A key that differs from an already bound one is always refused.
    if (counters.nextSeq > 1 && !verifiedRetained) return false
    signingSpk = spk.copyOf()
    return true
  }

  @Synchronized
  override fun enqueue(entry: OutboxEntry) {
    // With nextSeq 5, only seq 5 is accepted, and nextSeq then becomes 6.
    require(entry.seq == counters.nextSeq) { "enqueue out of order: ${entry.seq} != ${counters.nextSeq}" }
    outbox[entry.seq] = entry
    counters = counters.copy(nextSeq = entry.seq + 1)
  }

  @Synchronized
  override fun enqueueSignOut(entry: OutboxEntry) {
    require(entry.opKey == "POST /auth/sign-out" && pendingSignOutSeq == null)
    enqueue(entry)
    pendingSignOutSeq = entry.seq
    signOutConfirmed = false
    signOutFailed = false
  }

  @Synchronized
  override fun pendingSignOutSeq(): Long? = pendingSignOutSeq

  @Synchronized
  override fun signOutFailed(): Boolean = signOutFailed

  @Synchronized
  override fun markAuthRecovery() { signOutFailed = true }

  @Synchronized
  override fun recordSignOutResult(seq: Long, status: Int) {
    val pending = pendingSignOutSeq ?: return
    if (pending != seq) return
    // Results for other sequences are ignored. A non-2xx status marks failure but leaves the
    // pending sequence set.
    if (status in 200..299) signOutConfirmed = true else signOutFailed = true
    if (signOutConfirmed && counters.peerAck >= seq) pendingSignOutSeq = null
  }

  @Synchronized
  override fun replace(seq: Long, frame: ByteArray) {
    val existing = outbox[seq] ?: return
    outbox[seq] = OutboxEntry(seq, existing.opKey, frame, existing.sync)
  }

  /**
   * Returns the entries strictly above peerAck, in ascending sequence order.
   */
  @Synchronized
  override fun unacked(): List<OutboxEntry> =
    outbox.tailMap(counters.peerAck, false).values.toList()

  @Synchronized
  override fun acked(peerAck: Long) {
    if (peerAck <= counters.peerAck) return
    counters = counters.copy(peerAck = peerAck)
    outbox.headMap(peerAck, true).clear()
    val pending = pendingSignOutSeq
    if (pending != null && signOutConfirmed && peerAck >= pending) pendingSignOutSeq = null
  }

  @Synchronized
  override fun putInbox(seq: Long, message: ByteArray) {
    // Sequences at or below cursor were already delivered and are dropped; a repeated sequence
    // overwrites the earlier message.
    if (seq > counters.cursor) inbox[seq] = message
  }

  @Synchronized
  override fun takeInboxAndAdvance(seq: Long): ByteArray? {
    if (seq != counters.cursor + 1) return null
    val msg = inbox.remove(seq) ?: return null
    counters = counters.copy(cursor = seq)
    inbox.keys.removeAll { it <= seq }
    return msg
  }

  @Synchronized
  override fun setCursor(cursor: Long) {
    if (cursor <= counters.cursor) return
    counters = counters.copy(cursor = cursor)
    inbox.keys.removeAll { it <= cursor }
  }
}
