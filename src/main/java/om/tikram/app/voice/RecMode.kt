package om.tikram.app.voice

/** How a recording is being held: pressed, started by a tap, or locked by a lift. */
enum class RecMode {
    Hold,
    Tap,
    Locked,
}
