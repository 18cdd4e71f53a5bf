/*
 * Holds the error codes as string constants, so callers compare against one spelling; several
 * match the literals DevTikramApi passes to TikramApiException.
 */
package om.tikram.app.data.api

/**
 * Error codes the backend can return and the client branches on.
 */
object ErrorCodes {
    const val INVALID_PHONE = "invalid_phone"
    const val SMS_UNAVAILABLE = "sms_unavailable"
    /**
     * Sent with 429 when a phone already has three sends in the last ten minutes, so a fourth send
     * inside that window fails.
     */
    const val RATE_LIMITED = "rate_limited"
    const val OTP_WRONG = "otp_wrong"
    /**
     * Sent with 429 on the fifth wrong code, and on every verify for the next ten minutes, even
     * with the right code.
     */
    const val OTP_LOCKED = "otp_locked"
    const val OTP_EXPIRED = "otp_expired"
    const val LINK_INVALID = "link_invalid"
    const val LINK_USED = "link_used"
    const val VALIDATION = "validation_error"
    const val UNAUTHORIZED = "unauthorized"

    const val LINK_EXPIRED = "link_expired"
    const val INVITATION_EXPIRED = "invitation_expired"
    const val OFFER_EXPIRED = "offer_expired"
    const val ROUND_CLOSED = "round_closed"
    const val AUTHORISATION_FAILED = "authorisation_failed"
    const val INVALID_STATE = "invalid_state"
    const val NOT_PERMITTED = "not_permitted"
    const val DEVICE_EXISTS = "device_exists"
    const val DEVICE_ID_RETIRED = "device_id_retired"
    const val DEVICE_ID_TAKEN = "device_id_taken"
    const val DEVICE_RESTRICTED = "device_restricted"
    const val CMF_MALFORMED = "cmf_malformed"

    const val NO_CODE = "no_code"
    const val NEW_REQUEST_NEEDS_NEW_THREAD = "new_request_needs_new_thread"
    const val PAYMENT_METHOD_UNAVAILABLE = "payment_method_unavailable"
    const val SPEC_NOT_READY = "spec_not_ready"
    const val CONSENT_REQUIRED = "consent_required"

    const val SPEC_LOCKED = "spec_locked"

    const val METHOD_NOT_SAVED = "method_not_saved"
}
