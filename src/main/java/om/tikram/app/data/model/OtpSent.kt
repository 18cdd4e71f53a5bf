package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** Response to an OTP request: resend delay, expiry and delivery channel. */
data class OtpSent(
    val resendAfterS: Int?,
    val expiresInS: Int?,
    val channel: String?,
) {
    companion object {
        /**
         * All three fields are nullable, so callers must handle absent delay, expiry or channel.
         */
        fun fromCmf(o: CmfObject): OtpSent = OtpSent(
            resendAfterS = o.int_("resend_after_s"),
            expiresInS = o.int_("expires_in_s"),
            channel = o.string("channel"),
        )
    }
}
