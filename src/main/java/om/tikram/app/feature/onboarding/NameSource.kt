package om.tikram.app.feature.onboarding

/** Where a prefilled name came from. */
internal enum class NameSource {
    /**
     * This is the only source a prefilled name can have.
     */
    Account,
}
