/*
 * Groups three Long counters: next sequence, peer ack and cursor.
 */
package om.tikram.app.data.msg

public data class MsgCounters(val nextSeq: Long, val peerAck: Long, val cursor: Long)
