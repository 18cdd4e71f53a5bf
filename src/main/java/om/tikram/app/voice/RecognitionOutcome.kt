package om.tikram.app.voice

/** How one recognizer read of a clip ended. */
enum class RecognitionOutcome {
    Done,
    NoSpeech,
    Busy,
    LanguageMissing,
    Failed,

    /** The recognizer never read the clip it was handed. */
    ClipInputIgnored,
}
