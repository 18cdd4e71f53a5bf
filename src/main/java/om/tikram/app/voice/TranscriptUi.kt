package om.tikram.app.voice

/**
 * Fields carried to the transcript view, not display decisions.
 * [offReason] is the one fact an icon cannot carry; the caption says it.
 */
data class TranscriptUi(
    val status: TranscriptStatus = TranscriptStatus.Off,
    val text: String = "",
    val language: VoiceLanguage? = null,
    val tag: String? = null,
    val detected: Boolean = false,
    val offReason: OffReason? = null,
    val downloadable: Boolean = false,
    val downloadPct: Int? = null,
    /** Recording start time; 0 when never started. */
    val startedAt: Long = 0L,
    val notOnThisPhone: Boolean = false,
) {
    /** Listening or writing right now. */
    val onPhoneNow: Boolean
        get() = status == TranscriptStatus.Listening || status == TranscriptStatus.Writing

    /** These words were written on this phone. */
    val writtenOnPhone: Boolean
        get() = (status == TranscriptStatus.Ready || status == TranscriptStatus.Poor) && text.isNotBlank()
}
