package om.tikram.app.feature.onboarding

/**
 * What the two entries into the language step each show. Chrome only; the language sheet itself
 * is the same in both.
 */
data class LanguagePickerChrome(
    /** Step indicator. Onboarding only. */
    val stepper: Boolean,
    /** Title + supporting sentence at the start. Onboarding only. */
    val startTitle: Boolean,
    /** Top app bar with back. Settings only. */
    val appBar: Boolean,
) {
    /**
     * The two chrome sets are exact opposites: settings shows only the app bar, and onboarding
     * shows the stepper and start title without it.
     */
    companion object {
        /** Chrome for the settings entry when [fromSettings], otherwise for onboarding. */
        fun of(fromSettings: Boolean): LanguagePickerChrome = if (fromSettings) {
            LanguagePickerChrome(stepper = false, startTitle = false, appBar = true)
        } else {
            LanguagePickerChrome(stepper = true, startTitle = true, appBar = false)
        }
    }
}
