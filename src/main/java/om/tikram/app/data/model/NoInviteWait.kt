/*
 * Turns a CMF object into an immutable record of a no-invite wait and decides which user actions
 * the client may offer. fromCmf reads the required fields and throws CmfSchemaException when
 * actions is absent or holds a non-string or blank entry. Optional fields stay null when absent.
 * supports and tryAgainAvailable then check the server's action list against a fixed client-side
 * set.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.CmfSchemaException
import om.tikram.app.data.cmf.CmfString

data class NoInviteWait(
    val waitId: String,
    val revision: Long,
    val classification: String,
    val counts: NoInviteCounts,
    val evaluatedAt: String,
    val retryState: String,
    val expiresAt: String,
    val autoRetryEnabled: Boolean,
    val actions: List<String>,
    val reasonCode: String? = null,
    val blockedReason: String? = null,
    val expiryNoticeState: String? = null,
    val notifyMe: Boolean? = null,
    val notificationVersion: Long? = null,
    val successorJobId: String? = null,
    val successorRoundId: String? = null,
    val successorJobSpecId: String? = null,
    val successorNoticeState: String? = null,
    val successorThreadId: String? = null,
    val successorMessageId: String? = null,
) {
    /** An action is supported only if the client knows it and the server offers it. */
    fun supports(action: String): Boolean = action in KNOWN_ACTIONS && action in actions
    /**
     * Needs both auto_retry_enabled and a supported "try_again_now"; for example, actions
     * ["try_again_now"] with autoRetryEnabled false gives false.
     */
    val tryAgainAvailable: Boolean get() = autoRetryEnabled && supports("try_again_now")

    companion object {
        // Server actions outside these five stay in actions, but supports returns false for them.
        private val KNOWN_ACTIONS = setOf(
            "try_again_now", "notification_toggle", "new_request", "keep_waiting", "close_request",
        )

        fun fromCmf(o: CmfObject): NoInviteWait {
            val revision = o.reqLong("revision").positiveIntRange("revision")
            val counts = NoInviteCounts.fromCmf(o.reqObj("counts"))
            // Each item must be a CmfString with a non-blank value, so ["keep_waiting", ""] throws
            // "actions[1] must be a non-empty string". A missing list or missing items throws the
            // missing-field error, while an empty list is accepted as no actions.
            val actions = o.list("actions")?.items?.mapIndexed { index, item ->
                (item as? CmfString)?.value?.takeIf { it.isNotBlank() } ?: throw CmfSchemaException("actions[$index] must be a non-empty string")
            } ?: throw CmfSchemaException("required field 'actions' is missing")
            // The range check runs only when notification_version is present; otherwise the value
            // stays null.
            val notificationVersion = o.long_("notification_version")?.positiveIntRange("notification_version")
            return NoInviteWait(
                waitId = o.reqString("wait_id").requiredText("wait_id"),
                revision = revision,
                classification = o.reqString("classification").requiredText("classification"),
                counts = counts,
                evaluatedAt = o.reqString("evaluated_at").requiredText("evaluated_at"),
                retryState = o.reqString("retry_state").requiredText("retry_state"),
                expiresAt = o.reqString("expires_at").requiredText("expires_at"),
                autoRetryEnabled = o.reqBool("auto_retry_enabled"),
                actions = actions,
                reasonCode = o.string("reason_code"), blockedReason = o.string("blocked_reason"),
                expiryNoticeState = o.string("expiry_notice_state"), notifyMe = o.bool("notify_me"),
                notificationVersion = notificationVersion,
                successorJobId = o.string("successor_job_id"),
                successorRoundId = o.string("successor_round_id"),
                successorJobSpecId = o.string("successor_job_spec_id"),
                successorNoticeState = o.string("successor_notice_state"),
                successorThreadId = o.string("successor_thread_id"),
                successorMessageId = o.string("successor_message_id"),
            )
        }
    }
}
