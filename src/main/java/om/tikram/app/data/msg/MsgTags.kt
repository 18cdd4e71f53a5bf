/*
 * Fixed integer tags, numbered 0 to 16, that identify each field written into and read from a msg
 * frame.
 */
package om.tikram.app.data.msg

/**
 * The msg frame's fixed field tags.
 */
internal object MsgTags {
    const val HEADER_END = 0
    const val SERVICE_ID = 1
    const val MESSAGE_ID = 2
    const val REQUEST_ID = 3
    const val SEQ = 4
    const val ACK = 5
    const val DEVICE_ID = 6
    const val SIG = 7
    const val SENT_AT = 7
    const val TOKEN = 8
    const val HOUSEHOLD = 9
    const val MERCHANT = 10

    const val STATUS = 11
    const val WAIT = 13
    const val HEAD = 14
    const val EXPECTED = 15
    const val SPK = 12
    const val IF_MATCH_VERSION = 16
}
