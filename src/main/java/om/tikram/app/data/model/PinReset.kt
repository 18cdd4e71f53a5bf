package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * A self-service PIN reset, confirmed through a second factor. The default
 * factor is a one-time code sent by [FACTOR_EMAIL].
 */
data class PinReset(
    val id: String,
    val status: String,
    val secondFactor: String,
    val deviceId: String,
    val expiresAt: String,
    /** Seconds until another code may be requested. */
    val resendAfterS: Int? = null,
    /** Seconds until the code expires. */
    val codeExpiresInS: Int? = null,
    /** The instant from which completion may proceed, if any. */
    val coolingOffUntil: String? = null,
) {
    /** The statuses where the reset can still advance. */
    val open: Boolean
        get() = status == STARTED || status == FACTOR_PENDING || status == APPROVED

    companion object {
        const val FACTOR_EMAIL = "email"

        /**
         * The other second-factor value; secondFactor holds either this or FACTOR_EMAIL.
         */
        const val FACTOR_OWNER = "household_owner"

        // Lifecycle statuses.
        const val STARTED = "started"
        const val FACTOR_PENDING = "factor_pending"
        const val APPROVED = "approved"
        /**
         * This and every status below it are left out of open, so a reset in any of them can no
         * longer advance.
         */
        const val COMPLETED = "completed"
        const val FAILED = "failed"
        const val DENIED = "denied"
        const val EXPIRED = "expired"
        const val CANCELLED = "cancelled"

        /**
         * Only the three timing fields may be absent and then stay null; every other field is read
         * with reqString.
         */
        fun fromCmf(cmf: CmfObject) = PinReset(
            id = cmf.reqString("id"),
            status = cmf.reqString("status"),
            secondFactor = cmf.reqString("second_factor"),
            deviceId = cmf.reqString("device_id"),
            expiresAt = cmf.reqString("expires_at"),
            resendAfterS = cmf.int_("resend_after_s"),
            codeExpiresInS = cmf.int_("code_expires_in_s"),
            coolingOffUntil = cmf.string("cooling_off_until"),
        )
    }
}
