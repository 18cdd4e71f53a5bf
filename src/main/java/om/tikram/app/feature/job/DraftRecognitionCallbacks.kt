package om.tikram.app.feature.job

import androidx.compose.runtime.MutableState
import om.tikram.app.voice.RecognitionCallbacks

/**
 * Feeds the draft with recognized text as it arrives, partial results included, so the words
 * appear as they are spoken rather than only once the phrase ends.
 */
private class DraftRecognitionCallbacks(
    private val draft: MutableState<String>,
) : RecognitionCallbacks {
    override fun onPartial(text: String) {
        // Blank results are skipped so a pause never erases words already shown.
        if (text.isNotBlank()) {
            draft.value = text
        }
    }

    /**
     * Confidence is ignored; each segment replaces the draft outright.
     */
    override fun onSegment(text: String, confidence: Float?) {
        if (text.isNotBlank()) {
            draft.value = text
        }
    }
}
