package om.tikram.app.voice

import om.tikram.app.feature.feedback.FeedbackTrail

/**
 * Thin veneers over [FeedbackTrail] so the engine reads as a sequence of
 * named events instead of logging calls. Raw error codes are turned into
 * the recognizer lines the trail already understands.
 */
object RecognizerTrace {

    /**
     * The raw code is mapped by RecognizerErrors before reaching the trail.
     */
    fun failure(code: Int) {
        FeedbackTrail.recognizerFailure(RecognizerErrors.line(code))
    }

    /**
     * Free text goes to the same sink, unmapped.
     */
    fun note(line: String) {
        FeedbackTrail.recognizerFailure(line)
    }
}
