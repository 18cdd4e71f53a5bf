package om.tikram.app.voice

/** What the transcript area shows right now. */
enum class TranscriptStatus {
    Off,
    Listening,
    Writing,
    Ready,
    /**
     * Like Ready, counts as writtenOnPhone when text is non-blank.
     */
    Poor,
    NoSpeech,
    LanguageMissing,
    Downloading,
    Failed,
}
