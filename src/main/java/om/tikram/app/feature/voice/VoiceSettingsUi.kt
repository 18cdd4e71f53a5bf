package om.tikram.app.feature.voice

/**
 * UI state for the voice settings screen.
 */
data class VoiceSettingsUi(
    val keepOnPhone: Boolean,
    val keepSub: String,
    val useBuiltIn: Boolean,
    val recordByTap: Boolean,
    val tapForced: Boolean,
    val languages: List<LanguageRowUi>,
    /** Note shown under the language list; null when there is none. */
    val languagesNote: String?,
    val hasClips: Boolean,
    val confirmDeleteAll: Boolean = false,
)
