/*
 * Player state held by VoiceDraftUi and VoiceReviewUi: bar values, playing flag, progress and two
 * time strings.
 */
package om.tikram.app.feature.voice

data class DraftPlayerUi(
    val bars: List<Float>,
    val playing: Boolean,
    val progress: Float,
    val position: String,
    val duration: String,
)
