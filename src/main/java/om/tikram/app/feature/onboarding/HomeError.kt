package om.tikram.app.feature.onboarding

/** The caller's home field error, already on the typed wording ladder. */
internal enum class HomeError {
    /**
     * Each case is its own rung on the ladder, so each gets its own wording.
     */
    Length,
    Failed,
    Offline,
}
