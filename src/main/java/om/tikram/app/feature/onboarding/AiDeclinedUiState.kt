package om.tikram.app.feature.onboarding

/**
 * By default the screen is idle with no error, and failed covers only the current attempt.
 */
internal data class AiDeclinedUiState(
    val saving: Boolean = false,
    /** A set-consent call failed this attempt; shows the inline error. */
    val failed: Boolean = false,
)
