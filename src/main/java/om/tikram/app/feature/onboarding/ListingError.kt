package om.tikram.app.feature.onboarding

/** Why a listing step can't continue. */
internal enum class ListingError {
    /**
     * A when over these five entries needs no else branch.
     */
    Choice,
    Trade,
    Cr,
    Failed,
    Offline,
}
