package om.tikram.app.data.msg

import kotlinx.coroutines.delay

/** Polls the stored counters until the peer has acknowledged [syncSeq]. */
internal suspend fun MsgChannel.awaitPeerAck(syncSeq: Long?) {
    // Polls every 50 ms with no timeout until peerAck reaches syncSeq.
    while (true) {
        val ack = store.counters().peerAck
        if (ack >= syncSeq!!) break
        delay(50)
    }
}
