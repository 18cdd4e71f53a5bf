package om.tikram.app.events

import om.tikram.app.data.cmf.CmfObject

/**
 * One event sent by the server: [key] identifies the event, [seq] is its sequence
 * number and [body] carries its payload as a [CmfObject].
 */
data class ServerPush(val key: String, val seq: Long, val body: CmfObject)
