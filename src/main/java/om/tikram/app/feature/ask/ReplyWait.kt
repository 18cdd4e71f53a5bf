package om.tikram.app.feature.ask

/**
 * Tracks how long an in-flight reply has been running against a wait limit.
 * The clock is passed in.
 */
class ReplyWait(
    private val clock: () -> Long,
    private val afterMs: Long = SLOW_REPLY_AFTER_MS,
) {
    /**
     * The wait starts when the object is built. With the default 20000ms, slow turns true 20s
     * later and stays true until tryAgain.
     */
    private var since = clock()

    /** Time still to go before the reply counts as slow. */
    fun msLeft(): Long = (since + afterMs - clock()).coerceAtLeast(0L)

    /** True once the reply has been running for [afterMs] or longer. */
    val slow: Boolean get() = msLeft() == 0L

    /** Restarts the wait from now. */
    fun tryAgain() {
        since = clock()
    }
}
