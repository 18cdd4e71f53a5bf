/*
 * Keeps a message's header and decoded body with its raw body, unsigned, signature and
 * whole-message bytes.
 */
package om.tikram.app.data.msg

import om.tikram.app.data.cmf.CmfValue

class ParsedMessage(
    val header: MsgHeader,
    val body: CmfValue,
    val bodyBytes: ByteArray,
    val unsigned: ByteArray,
    val sig: ByteArray,
    val message: ByteArray,
)
