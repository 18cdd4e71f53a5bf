package om.tikram.app.voice

/** How much the writing is worth. */
enum class TranscriptQuality {
    Good,
    Poor,
    /**
     * Separate from Poor: no judgment either way.
     */
    Unknown,
}
