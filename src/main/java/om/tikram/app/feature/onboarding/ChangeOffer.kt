package om.tikram.app.feature.onboarding

/** What the current-PIN step offers once a PIN is typed; edge informational states
 * are deliberately distinguishable from a plain "nothing offered yet". */
internal enum class ChangeOffer {
    /**
     * Ready is the only case that isn't one of the distinguishable edge states.
     */
    Ready,
    WrongCurrent,
    Mismatch,
    Short,
}
