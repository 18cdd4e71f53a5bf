package om.tikram.app.voice

/**
 * Finals stack in arrival order; the partial is replaced each time.
 */
class TranscriptParts {
    private val finals = ArrayList<String>()
    private val confidences = ArrayList<Float>()

    /** Current partial text. Replaces itself rather than stacking. */
    var partial: String = ""
        private set

    /** Replace the partial text. Blank or null clears it. */
    fun partial(text: String?) {
        partial = text?.trim().orEmpty()
    }

    /**
     * Accept a completed phrase. [confidence] is null for engines that do
     * not report one. Either way the phrase is kept; only a positive
     * confidence is recorded.
     */
    fun `final`(text: String?, confidence: Float? = null) {
        val clean = text?.trim().orEmpty()
        if (clean.isNotEmpty()) finals.add(clean)
        // Confidence is recorded even when the text was blank, so the mean may count phrases
        // missing from finalText.
        if (confidence != null && confidence > 0f) confidences.add(confidence)
        partial = ""
    }

    /** Everything so far: finals plus whatever has not finished yet. */
    val text: String get() = (finals + partial).filter { it.isNotBlank() }.joinToString(" ")

    /** Completed phrases only. */
    val finalText: String get() = finals.joinToString(" ")

    /**
     * A partial alone counts: finals ["a"] plus partial "b" gives "a b".
     */
    val hasWords: Boolean get() = text.isNotBlank()

    /** Mean confidence, or null when none was recorded. */
    val meanConfidence: Float?
        get() = if (confidences.isEmpty()) null else confidences.sum() / confidences.size

    /**
     * meanConfidence returns null until the next positive confidence.
     */
    fun clear() {
        finals.clear()
        confidences.clear()
        partial = ""
    }
}
