package om.tikram.app.design

/**
 * The microphone surface's state. [voice] is the push-to-talk state; [recording] is the
 * recording card ([RecordingUi] state plus its actions), null when the host does not offer it.
 * [tapMode] is true while tap recording is live. [onBin], [onPause], [onResume] and
 * [onBarWidth] are the recorder's actions.
 */
data class MicUi(
    val voice: HoldToTalk?,
    val recording: RecordingUi? = null,
    val tapMode: Boolean = false,
    val onBin: () -> Unit = {},
    val onPause: () -> Unit = {},
    val onResume: () -> Unit = {},
    val onBarWidth: (Float) -> Unit = {},
)
