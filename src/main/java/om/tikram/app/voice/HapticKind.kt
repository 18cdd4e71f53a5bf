package om.tikram.app.voice

/** Three haptic "colors" for the voice UI. */
enum class HapticKind {
    Light,
    Medium,
    Error,
}
