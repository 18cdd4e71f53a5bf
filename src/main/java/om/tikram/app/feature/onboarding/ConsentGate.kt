package om.tikram.app.feature.onboarding

/** Which screen a consent answer goes to. */
internal enum class ConsentGate {
    /**
     * Each consent answer maps to exactly one of these three destinations.
     */
    Skip,
    Sync,
    Ask,
}
