package om.tikram.app.voice

/**
 * What a [RecognitionSession] reports. Every method has an empty default, so a listener
 * overrides only what it uses.
 */
interface RecognitionCallbacks {
    /** Words so far of the phrase being spoken; each call replaces the last. */
    fun onPartial(text: String) {}

    /** A finished segment of a segmented session, with its confidence when reported. */
    fun onSegment(text: String, confidence: Float?) {}

    /** The final words of the session. */
    fun onFinal(text: String) {}

    /** The session failed; [message] is the recognizer's error as a trail line. */
    fun onFailed(message: String) {}

    /**
     * The session is over. [error] is the SpeechRecognizer error code, 0 when it ended with
     * results; [everRead] is whether the recognizer took any audio in.
     */
    fun onEnd(error: Int, everRead: Boolean) {}
}
