/*
 * Turns server failures into PinResetError values, says which of those errors end the reset, and
 * reads RFC 3339 timestamps as epoch milliseconds. The error mapping and endsReset work together:
 * a caller maps a thrown error first, then asks whether the flow must stop.
 */
package om.tikram.app.feature.onboarding

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import om.tikram.app.data.api.TikramApiException

fun pinResetErrorOf(e: Throwable): PinResetError {
    // Any other throwable, such as an I/O error, becomes Failed.
    val api = e as? TikramApiException ?: return PinResetError.Failed
    // Unknown codes fall to Failed, and several codes share one value: "otp_locked" and
    // "rate_limited" both give Locked.
    return when (api.code) {
        "phone_not_verified", "invalid_state", "pin_reset_used", "pin_reset_expired",
        "second_factor_required", "pin_reset_wrong_device", "not_found" -> PinResetError.Expired
        "otp_expired", "no_code" -> PinResetError.CodeExpired
        "otp_wrong" -> PinResetError.WrongCode
        "otp_locked" -> PinResetError.Locked
        "rate_limited" -> PinResetError.Locked
        "email_unavailable" -> PinResetError.NotSent
        "sms_unavailable" -> PinResetError.NotSent
        "no_second_factor" -> PinResetError.NoSecondFactor
        "pin_reset_needs_support" -> PinResetError.NeedsSupport
        "pin_reset_limit" -> PinResetError.Limit
        else -> PinResetError.Failed
    }
}

/**
 * Errors such as WrongCode or CodeExpired give false, so the person may try again.
 */
fun PinResetError.endsReset(): Boolean =
    when (this) {
        PinResetError.Expired,
        PinResetError.NoSecondFactor,
        PinResetError.NeedsSupport,
        PinResetError.Limit,
        PinResetError.Ended,
        PinResetError.Denied -> true
        else -> false
    }

fun rfc3339EpochMs(text: String?): Long? {
    if (text == null) return null
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return null
    // Fractional seconds are dropped; the patterns below parse whole seconds only.
    val withoutFraction = trimmed.replace(Regex("\\.\\d+"), "")
    // The colon offset form is tried first; a string that fails it gets a second try with the
    // shorter form.
    for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ssX")) {
        val format =
            SimpleDateFormat(pattern, Locale.ROOT).apply {
                timeZone = TimeZone.getTimeZone("UTC")
                // Strict parsing rejects out-of-range fields, such as an hour of 25, instead of
                // rolling them over.
                isLenient = false
            }
        try {
            return format.parse(withoutFraction)?.time
        } catch (_: ParseException) {
        }
    }
    // Reached only when neither pattern parses.
    return null
}
