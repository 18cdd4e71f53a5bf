package om.tikram.app.data.msg

import java.io.IOException

/**
 * Thrown when a message signature cannot be produced.
 */
class MsgSignatureException(message: String) : IOException(message)
