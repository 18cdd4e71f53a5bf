package om.tikram.app.design

/** Mode of an active recording. */
enum class RecordingKind {
    Hold,

    Locked,

    Tap,
}
