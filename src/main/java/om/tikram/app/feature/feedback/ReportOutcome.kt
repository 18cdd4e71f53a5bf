package om.tikram.app.feature.feedback

/**
 * Where a report dispatch stands.
 */
data class ReportOutcome(
    val id: String,
    val state: State,
    val issueNumber: Long? = null,
    val issueUrl: String? = null,
    /** The reference the user reads back. */
    val reference: String? = null,
    /** Why nothing was sent, when it was not. A reason code, never a message. */
    val reason: String? = null,
    /** User-facing message, if any. */
    val message: String? = null,
    /** On a rate limit: how long to wait before retrying, in seconds. */
    val retryAfterS: Int? = null,
    /** The session that owns the dispatch. */
    val owner: String? = null,
) {
    /**
     * Only Waiting documents its reason codes here; the other states use [reason] without this
     * set.
     */
    enum class State {
        Sending,

        /**
         * Not delivered yet and still trying. [reason] is one of [WAIT_OFFLINE] /
         * [WAIT_RATE] / [WAIT_SIGN_IN] / [WAIT_RETRY] / [WAIT_GAVE_UP], or `null`.
         */
        Waiting,

        Posted,

        Filed,

        Rejected,
    }

    /**
     * Reason codes are plain strings so [reason] can hold them; changing a value changes what
     * every outcome carrying it reads as.
     */
    companion object {
        /** Reason codes for a [State.Waiting] outcome. */
        const val WAIT_GAVE_UP = "gave_up"
        const val WAIT_OFFLINE = "offline"
        const val WAIT_RATE = "rate_limited"
        const val WAIT_RETRY = "retry"
        const val WAIT_SIGN_IN = "sign_in"
    }
}
