package om.tikram.app.feature.voice

/**
 * What the recorded draft shows: its player, a status line, the captured words if any,
 * and an optional chip.
 */
data class VoiceDraftUi(
    val player: DraftPlayerUi,
    val status: String,
    val words: String?,
    val chip: String?,
)
