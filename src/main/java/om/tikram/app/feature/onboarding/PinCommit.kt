package om.tikram.app.feature.onboarding

/** Result of committing a new PIN. */
enum class PinCommit {
    /**
     * Declaration order fixes ordinals, so reordering changes ordinal and compareTo results.
     */
    Ready,
    Refused,
    Mismatch,
    Short,
}
