package om.tikram.app.flow

/** The kinds of safety report. */
enum class SafetyKind {
    /**
     * Entry order sets ordinal and values() order, so reordering changes both.
     */
    Water,
    Gas,
    Fire,
    BiteSting,
    Injury,
    Other,
}
