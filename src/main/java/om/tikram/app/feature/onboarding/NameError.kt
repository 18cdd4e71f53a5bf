package om.tikram.app.feature.onboarding

/** Why a name submit can't continue. */
internal enum class NameError {
    /**
     * A when over these four entries needs no else branch.
     */
    Required,
    TooShort,
    Length,
    SaveFailed,
}
