package om.tikram.app.feature.onboarding

/**
 * Every flag defaults to false, so a fresh screen starts closed, idle and error-free.
 */
internal data class AiConsentUiState(
    val learnMoreOpen: Boolean = false,
    /** Saving + routing in flight; disables the CTAs. */
    val saving: Boolean = false,
    /** A set-consent call failed this attempt; shows the inline error. */
    val failed: Boolean = false,
)
