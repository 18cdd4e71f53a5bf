package om.tikram.app.feature.voice

/**
 * The review state of the spoken part of the composer.
 */
data class VoiceReviewUi(
    val kind: ReviewKind,
    val text: String,
    val player: DraftPlayerUi,
    val languageLabel: String? = null,
    val canChangeLanguage: Boolean = false,
    val languageName: String? = null,
    /** Download progress in percent, or null. */
    val downloadPct: Int? = null,
    val chip: String? = null,
    val sending: Boolean = false,
    val sendFailed: Boolean = false,
    val autoSend: Boolean = false,
    val limitReached: Boolean = false,
)
