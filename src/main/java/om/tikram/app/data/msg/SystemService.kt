/*
 * Operation codes of service 126; PING and PONG pair a liveness probe with its reply.
 */
package om.tikram.app.data.msg

/**
 * The SYSTEM service (id 126) and its operation codes.
 */
object SystemService {
    const val ID = 126

    const val SYNC = 2
    const val SYNC_DONE = 3
    const val GAP_DETECTED = 4
    /** Liveness probe. */
    const val PING = 5
    /** Liveness reply. */
    const val PONG = 6
    const val ERROR = 7
}
