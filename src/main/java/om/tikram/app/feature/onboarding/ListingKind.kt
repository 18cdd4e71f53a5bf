package om.tikram.app.feature.onboarding

/** The kind of listing. */
internal enum class ListingKind {
    /**
     * A when over these two kinds needs no else branch.
     */
    Company,
    Omani,
}
