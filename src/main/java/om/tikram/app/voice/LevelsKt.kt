@file:JvmName("LevelsKt")

package om.tikram.app.voice

/** A transcript quality label from the recognizer's mean confidence. */
fun qualityOf(meanConfidence: Float?): TranscriptQuality = when {
    // No confidence reported: no label.
    meanConfidence == null -> TranscriptQuality.Unknown
    // Exactly 0.5 counts as Good.
    meanConfidence < 0.5f -> TranscriptQuality.Poor
    else -> TranscriptQuality.Good
}
