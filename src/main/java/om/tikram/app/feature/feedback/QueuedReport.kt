package om.tikram.app.feature.feedback

import kotlinx.serialization.Serializable

/**
 * Every field after text has a default, so stored data missing those keys still decodes, and a new
 * report starts as pending with zero attempts.
 */
@Serializable
data class QueuedReport(
    val id: String,
    val createdAtMs: Long,
    val text: String,
    val screen: String? = null,
    val metaHex: String? = null,
    val screenshotMime: String? = null,
    val screenshotBytes: Long? = null,
    // SHA-256 of the attached screenshot.
    val screenshotSha256: String? = null,
    // Whether this report's screenshot was uploaded.
    val screenshotSent: Boolean = false,
    val status: String = STATUS_PENDING,
    val serverId: String? = null,
    val uploadUrl: String? = null,
    val reference: String? = null,
    val issueNumber: Long? = null,
    val issueUrl: String? = null,
    val attempts: Int = 0,
    val attemptVersion: Int = 0,
    val lastError: String? = null,
    val owner: String? = null,
    val conversationBinding: FeedbackConversationBinding? = null,
    val claimedAs: String? = null,
    val claimOwner: String? = null,
    val claimCompleted: Boolean = false,
    // When true, this draft is meant to be sent once the user signs in.
    val autoSendAfterSignIn: Boolean = false,
    val retryUntilAccepted: Boolean = true,
    /** Whether the report reached the queue's disk. */
    val stored: Boolean = false,
    /** The server's upload ticket for this report: token, expiry, tier and case, when issued. */
    val token: String? = null,
    val expiresAt: Long? = null,
    val tier: String? = null,
    val caseId: String? = null,
    /** The authority the owner held when the report was claimed, when known. */
    val ownerAuthority: String? = null,
) {
    /** Lifecycle markers for [QueuedReport.status] (kept as strings on disk). */
    companion object {
        /**
         * These values are written to disk as-is, so renaming one leaves already stored reports
         * with a status that matches no constant.
         */
        const val STATUS_PENDING = "pending"
        const val STATUS_POSTED = "posted"
        const val STATUS_GAVE_UP = "gave_up"
    }
}
