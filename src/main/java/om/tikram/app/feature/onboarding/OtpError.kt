package om.tikram.app.feature.onboarding

/** Failures of the code-entry step. */
internal enum class OtpError {
    /**
     * Reordering or renaming entries changes their ordinals and names.
     */
    Wrong,
    Expired,
    NoCode,
    Locked,
    Offline,
}
