package om.tikram.app.design

/**
 * UI state of a voice note bubble.
 *
 * @property me whether the note was sent by the current user.
 * @property playable renders a play/pause button.
 * @property bars waveform bar heights.
 * @property duration total duration text.
 * @property playing whether the note is currently playing.
 * @property loading whether the note is being prepared for playback.
 * @property progress played fraction.
 * @property position current position text.
 * @property transcript stored transcript, if any.
 * @property showOriginal the toggle state for the Translate button.
 * @property typeInstead "Type instead" button state toggle.
 * @property writing caption edit indicator.
 */
data class VoiceBubbleUi(
    val me: Boolean,
    val playable: Boolean,
    val bars: List<Float>,
    val duration: String?,
    val playing: Boolean = false,
    val loading: Boolean = false,
    val progress: Float = 0f,
    val position: String? = null,
    val transcript: String?,
    val translation: String? = null,
    val translatedFrom: String? = null,
    val showOriginal: Boolean = false,
    val corrected: Boolean = false,
    val label: String? = null,
    val time: String? = null,
    val typeInstead: Boolean = false,
    val writing: WritingIndicator = WritingIndicator.None,
)
