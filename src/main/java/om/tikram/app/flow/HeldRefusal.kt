package om.tikram.app.flow

/**
 * What a [SESSION_HELD] refusal means for the refusal surface. Any other outcome (null) leaves the
 * refusal indeterminate.
 */
sealed interface HeldRefusal {
    /** The session is held by a PIN reset elsewhere: `reason = pin_reset`. Carries no time. */
    data object OtherPhone : HeldRefusal

    /** The session is held by our own reset: `reason = pin_reset_cooling`. [untilIso] is the `until`
     *  field of the refusal, when present, so the refusal can name the time. */
    data class OwnPhone(val untilIso: String?) : HeldRefusal
}
