package om.tikram.app.feature.feedback

/**
 * The sheet's stage — what the user is looking at.
 */
sealed class SheetStage {
    /** Typing. */
    object Compose : SheetStage()

    /** Being handed to the queue. */
    object Sending : SheetStage()

    /** Not sent. */
    object NotSent : SheetStage()

    /** Handed off; carries what the sheet shows afterwards. */
    data class Sent(
        val issueNumber: Long?,
        val issueUrl: String?,
        val waiting: String?,
        val retryAfterS: Int? = null,
        /** When a held report goes out, in epoch milliseconds. */
        val goesOutAtMs: Long? = null,
        /** A reference to show the reporter. */
        val reference: String? = null,
    ) : SheetStage()

    /** Sending failed, with the reason, an optional message and an optional retry delay in seconds. */
    data class Failed(val reason: String, val message: String?, val retryAfterS: Int?) : SheetStage()

    /**
     * A compile-time constant, reachable as SheetStage.FILING without any stage instance.
     */
    companion object {
        /** Status word for a report that is being filed. */
        const val FILING = "filing"
    }
}
